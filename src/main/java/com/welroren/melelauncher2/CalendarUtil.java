package com.welroren.melelauncher2;

import android.content.Context;
import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * Gives the Chinese lunar month and day names of a Gregorian date.
 */
public class CalendarUtil {
    private Context mContext;

    public CalendarUtil(Context context) {
        mContext = context;
    }

    /**
     * month runs from 1 to 12. A leap month carries the R.string.leap_month prefix.
     */
    public String getChineseMonth(int year, int month, int day) {
        ChineseCalendar lunar = toLunar(year, month, day);
        String name = mContext.getResources().getStringArray(R.array.lunar_month)[lunar.get(ChineseCalendar.MONTH)];
        if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) {
            name = mContext.getString(R.string.leap_month) + name;
        }
        return name;
    }

    public String getChineseDay(int year, int month, int day) {
        ChineseCalendar lunar = toLunar(year, month, day);
        return mContext.getResources().getStringArray(R.array.lunar_day)[lunar.get(ChineseCalendar.DAY_OF_MONTH) - 1];
    }

    private ChineseCalendar toLunar(int year, int month, int day) {
        ChineseCalendar lunar = new ChineseCalendar();
        // Noon keeps the instant inside the same day whatever the time zone's offset.
        lunar.setTime(new GregorianCalendar(year, month - 1, day, 12, 0).getTime());
        return lunar;
    }
}
