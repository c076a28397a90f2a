/*
 * Cuts 72-pixel square icons and their shadows out of two sprite sheets laid out nine per row;
 * init must run before either getter, since the sheets are null until it decodes them.
 */
package it.calsalix.weatherwidget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.calsalix.weatherwidget.R;

public class ImagesUtil {

	private static int iconSize = 72;
	private static int rowIcons = 9;
	private static Bitmap icons = null;
	private static Bitmap shadows = null;
	
	public static void init(Context ctx) {
		icons = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icons);
		shadows = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icons_shadow);
	}
	
	public static Bitmap getIcon(int position) {
		// Position 11 gives column 2 and row 1, so the crop starts at x 144, y 72.
		int x = position % rowIcons;
		int y = position / rowIcons;
		
		return Bitmap.createBitmap(icons, x * iconSize, y * iconSize, iconSize, iconSize);
	}
	
	public static Bitmap getShadow(int position) {
		int x = position % rowIcons;
		int y = position / rowIcons;
		
		return Bitmap.createBitmap(shadows, x * iconSize, y * iconSize, iconSize, iconSize);
	}
}
