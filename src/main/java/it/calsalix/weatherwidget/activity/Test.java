package it.calsalix.weatherwidget.activity;

import java.util.Locale;

public class Test {
    public static void main(String args[]) {
        Locale locale = Locale.getDefault();
        // "lang_COUNTRY", such as "it_IT". A locale with no country gives an empty .intl.
        String[] locs = locale.toString().split("_");
        System.out.println(
                "http://m.yahoo.com/w/ygo-weather/forecast.bp?l=12681073&yset-t=c&_al=off" +
                        "&.tsrc=warhol&.intl=" + (locs.length > 1 ? locs[1] : "") + "&.lang=" + locs[0]
        );
    }
}
