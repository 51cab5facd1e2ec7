/*
 * Checks CalendarUtil's lunar month and day names against known dates, concatenating the two names
 * so one string covers both.
 */
package com.welroren.melelauncher2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtilTest {
    private final CalendarUtil calendar = new CalendarUtil(RuntimeEnvironment.getApplication());

    private String lunar(int y, int m, int d) {
        return calendar.getChineseMonth(y, m, d) + calendar.getChineseDay(y, m, d);
    }

    @Test
    public void namesLunarMonthAndDayIncludingLeapMonthsAndYearEdges() {
        // The dates sit at a lunar new year, the day before it, the start of two leap months and
        // the last day before one, so the leap prefix and month edges are covered.
        assertEquals("冬月初八", lunar(2026, 12, 16));
        assertEquals("正月初一", lunar(2026, 2, 17));
        assertEquals("腊月廿九", lunar(2026, 2, 16));
        assertEquals("闰六月初一", lunar(2025, 7, 25));
        assertEquals("六月三十", lunar(2025, 7, 24));
        assertEquals("闰二月初一", lunar(2023, 3, 22));
    }
}
