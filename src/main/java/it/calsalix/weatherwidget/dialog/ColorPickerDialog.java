/*
 * A dialog for choosing an RGB colour with three seek bars; the choice is reported as a "#rrggbb"
 * string. The constructor stores the listener and the starting colour, and onCreate parses that
 * colour into the bars. When the user moves a bar, its number label and the sample swatch are
 * updated through update. OK turns the bar values back into hex, passes them to the listener and
 * dismisses. Cancel only dismisses.
 */
package it.calsalix.weatherwidget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import it.calsalix.weatherwidget.R;

public class ColorPickerDialog extends AlertDialog {

    public interface OnColorChangedListener {
        public void colorChanged(String color);
    }

    /**
     * Called once with the new hex string when OK is pressed; cancelling never calls it.
     */
    private final OnColorChangedListener mListener;
    Button okButton;
    Button cancelButton;

    TextView r;
    TextView g;
    TextView b;
    SeekBar sr;
    SeekBar sg;
    SeekBar sb;
    ImageView sample;
    /**
     * Holds the starting "#rrggbb" string; after onCreate it holds the six digits without the
     * leading '#'.
     */
    String color;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, String _color) {
        super(context);
        mListener = listener;
        color = _color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker);

        r = (TextView) findViewById(R.id.redVal);
        g = (TextView) findViewById(R.id.greenVal);
        b = (TextView) findViewById(R.id.blueVal);
        sr = (SeekBar) findViewById(R.id.redSeek);
        sg = (SeekBar) findViewById(R.id.greenSeek);
        sb = (SeekBar) findViewById(R.id.blueSeek);
        sample = (ImageView) findViewById(R.id.sample);

        // Any value that is not exactly 7 characters long falls back to mid grey. A 7-character
        // value is taken as '#' plus six hex digits, and one with non-hex digits makes parseInt
        // throw NumberFormatException.
        if (color.length() != 7) {
            color = "#888888";
        }

        // Drops the '#'. For example, "#1a2b3c" gives rr "1a" = 26, gg "2b" = 43 and bb "3c" = 60.
        color = color.substring(1);
        String rr = color.substring(0, 2);
        String gg = color.substring(2, 4);
        String bb = color.substring(4, 6);

        sr.setProgress(Integer.parseInt(rr, 16));
        sg.setProgress(Integer.parseInt(gg, 16));
        sb.setProgress(Integer.parseInt(bb, 16));
        // The labels show each channel in decimal.
        r.setText("" + sr.getProgress());
        g.setText("" + sg.getProgress());
        b.setText("" + sb.getProgress());

        // Paints the swatch once, so it shows the starting colour before any bar moves.
        update();

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toHexString gives lowercase digits with no padding, so each channel is padded to
                // two digits. For example, 10, 255 and 0 become "0a", "ff" and "00", giving
                // "#0aff00".
                String rr = Integer.toHexString(sr.getProgress());
                if (rr.length() == 1) rr = "0" + rr;
                String gg = Integer.toHexString(sg.getProgress());
                if (gg.length() == 1) gg = "0" + gg;
                String bb = Integer.toHexString(sb.getProgress());
                if (bb.length() == 1) bb = "0" + bb;

                String color = "#" + rr + gg + bb;
                mListener.colorChanged(color);
                ColorPickerDialog.this.dismiss();
            }
        });

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorPickerDialog.this.dismiss();
            }
        });

        sr.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            } // Do nothing

            public void onStartTrackingTouch(SeekBar seekBar) {
            } // Do nothing

            public void onProgressChanged(SeekBar v, int progress, boolean fromTouch) {
                // Only changes made by the user refresh the label and the swatch.
                if (fromTouch) {
                    r.setText("" + progress);
                    update();
                }
            }
        });

        sg.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            } // Do nothing

            public void onStartTrackingTouch(SeekBar seekBar) {
            } // Do nothing

            public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                if (fromUser) {
                    g.setText("" + progress);
                    update();
                }
            }
        });

        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            } // Do nothing

            public void onStartTrackingTouch(SeekBar seekBar) {
            } // Do nothing

            public void onProgressChanged(SeekBar v, int progress, boolean fromTouch) {
                if (fromTouch) {
                    b.setText("" + progress);
                    update();
                }
            }
        });
    }

    private void update() {
        int rr = sr.getProgress();
        int gg = sg.getProgress();
        int bb = sb.getProgress();

        // Packs the colour as ARGB with opaque alpha. Red is multiplied into bits 16 to 23 and
        // green into bits 8 to 15. With 26, 43 and 60 the result is 0xff1a2b3c. The terms don't
        // overlap while each value stays between 0 and 255.
        sample.setBackgroundColor(0xff000000 + (0x10000 * rr) + (gg * 0x100) + bb);
        // Asks the swatch to redraw with the new background.
        sample.invalidate();
    }
}
