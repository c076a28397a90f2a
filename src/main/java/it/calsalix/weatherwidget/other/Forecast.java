/*
 * Holds one day's forecast in two forms: typed fields (day, low, high, code and so on) and string
 * fields (giorno, min, max, img, stato) that the two non-default constructors fill. Only the
 * string fields travel through a Parcel.
 */
package it.calsalix.weatherwidget.other;

import android.os.Parcel;

public class Forecast
{
	
    public String day;
    public String dayNight = "d";
    public String date;
    public Integer low;
    public Integer high;
    public String text;
    public Integer code;
    
    
	public String giorno = "";
	public String min = "";
	public String max = "";
	public String img = "";
	public String stato = "";
	

	public Forecast() {
		
	}
	
	
	/**
	 * Reads one string array of five entries and assigns them by position, so the writer must have
	 * put exactly giorno, min, max, img and stato, in that order.
	 */
	public Forecast(Parcel in) {
		String[] data = new String[5];
		
		in.readStringArray(data);		
		this.giorno = data[0];
		this.min = data[1];
		this.max = data[2];
		this.img = data[3];
		this.stato = data[4];
	}

	public Forecast(String _giorno, String _min, String _max, String _img, String _stato) {
		this.giorno = _giorno;
		this.min = _min;
		this.max = _max;
		this.img = _img;
		this.stato = _stato;
	}
}
