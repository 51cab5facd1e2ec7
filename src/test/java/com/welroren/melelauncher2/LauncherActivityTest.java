package com.welroren.melelauncher2;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void homeScreenShowsTodaysDateWithLunarDate() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
        CalendarUtil lunar = new CalendarUtil(activity);
        String[] weekdays = activity.getResources().getStringArray(R.array.weekDay);
        String expected = new SimpleDateFormat("MM月dd日 ").format(new Date())
                + weekdays[now.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + lunar.getChineseMonth(y, m, d) + lunar.getChineseDay(y, m, d);
        assertEquals(expected, ((TextView) activity.findViewById(R.id.date)).getText().toString());
    }
}
