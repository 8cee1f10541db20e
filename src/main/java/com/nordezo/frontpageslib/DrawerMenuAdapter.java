/*
 * Supplies the navigation drawer's rows in a fixed order: a long-format date built from the year,
 * month and day held by the application object, then Refresh, Info, and a Remove Ads label with
 * its price. Setting adsRemoved drops the count to three, so the last row is never requested.
 * getView builds each row from getItem for the text and getIconName for a drawable, which it tints
 * with the selected edition's dark colour.
 */
package com.nordezo.frontpageslib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordezo.lasportadas.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DrawerMenuAdapter extends BaseAdapter{

    private Context context;
    public Boolean adsRemoved = false;
    public String removeAdsPrice = "";

    public DrawerMenuAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if (adsRemoved)
            return 3;
        return 4;
    }

    @Override
    public Object getItem(int i) {
        if (i == 0) {
            // month goes into Calendar.MONTH, so it is read as zero-based (0 is January).
            MyApp mApp = (MyApp) context.getApplicationContext();
            int year = mApp.year;
            int month = mApp.month;
            int day = mApp.day;
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            return df.format(dateFromYmd(year, month, day));
        }
        if (i == 1) {
            return context.getResources().getString(R.string.Refresh);
        }
        if (i == 2) {
            return context.getResources().getString(R.string.Info);
        }
        if (i == 3) {
            if (adsRemoved)
                return " ";
            // With a price of "1,99 €" the row reads the RemoveAds text, one space, then "1,99 €".
            return context.getResources().getString(R.string.RemoveAds).concat(" ").concat(removeAdsPrice);
        }
        return " ";
    }

    /**
     * Starts from the current time in the default time zone, overwrites year, month and day, and
     * zeroes the time of day. Calendar is lenient by default, so day 32 of month 0 rolls over to
     * day 1 of month 1.
     */
    public static Date dateFromYmd(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on each call, and the recycled view passed in is not reused.
        View rowView = LayoutInflater.from(context).inflate(R.layout.mylistitem, viewGroup, false);
        TextView textView = rowView.findViewById(R.id.text1);
        ImageView imageView = rowView.findViewById(R.id.icon);

        textView.setText((String) getItem(i));
        // LightingColorFilter multiplies each colour channel by the edition's dark colour and adds
        // black (zero), so the icon is scaled toward that colour.
        imageView.setColorFilter(new LightingColorFilter(Color.parseColor(AppConfig.darkColors[AppConfig.selectedEdition]), Color.BLACK));
        String drawableIdName = (String)getIconName(i);
        if (drawableIdName != ""){
            Resources res = context.getResources();
            String name=context.getPackageName();
            // The name carries its type as "@drawable/...", so getIdentifier needs no separate
            // type. It returns 0 when nothing matches.
            int resId = res.getIdentifier(drawableIdName, null, name);
            imageView.setImageResource(resId);
        }
        return rowView;
    }

    public Object getIconName(int i) {
        if (i == 0) {
            return "@drawable/icalendar";
        }
        if (i == 1) {
            return "@drawable/irefresh";
        }
        if (i == 2) {
            return "@drawable/iinfo";
        }
        if (i == 3) {
            return "@drawable/iheart";
        }
        return " ";
    }
}
