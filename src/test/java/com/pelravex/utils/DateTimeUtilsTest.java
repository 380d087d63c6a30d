/*
 * JUnit checks of DateTimeUtils: adding days, formatting second counts, range tests with and
 * without day-level comparison, parsing and formatting in the default zone and in UTC, Spanish
 * month names and offsets from the present time.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** The date helpers. */
public class DateTimeUtilsTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Test
    public void addsDaysAndFormatsSeconds() {
        assertEquals(3 * 86400000L, DateTimeUtils.addDaysToDate(new Date(0), 3).getTime());
        // A null base date is expected to act as the epoch, giving one day before it.
        assertEquals(-86400000L, DateTimeUtils.addDaysToDate(null, -1).getTime());
        // 90065 s is one day (86400 s) plus 3665 s, which is 1 h 1 min 5 s; without an hour field
        // the next case shows minutes running past 60.
        assertEquals("1d 01:01:05", DateTimeUtils.convertFromSeconds(90065, "d'd' hh:mm:ss"));
        assertEquals("61:05", DateTimeUtils.convertFromSeconds(3665, "mm:ss"));
    }

    @Test
    public void checksRanges() throws Exception {
        Date low = DateTimeUtils.getDate("yyyy/MM/dd HH:mm", "2024/01/10 08:00");
        Date up = DateTimeUtils.getDate("yyyy/MM/dd HH:mm", "2024/01/20 08:00");
        Date inside = DateTimeUtils.getDate("yyyy/MM/dd HH:mm", "2024/01/15 08:00");
        Date lastDay = DateTimeUtils.getDate("yyyy/MM/dd HH:mm", "2024/01/20 09:00");
        assertTrue(DateTimeUtils.isInRange(low, up, inside));
        // lastDay is one hour past the upper bound, so the full timestamp check fails, while the
        // day-level comparison below treats it as the last day, which only the inclusive type
        // accepts; an unknown type gives false.
        assertFalse(DateTimeUtils.isInRange(low, up, lastDay));
        assertTrue(DateTimeUtils.isInRange(null, up, inside, true));
        assertTrue(DateTimeUtils.isInRange(low, up, lastDay, "yyyy/MM/dd", DateTimeUtils.INCLUSIVE_TYPE_RANGE));
        assertFalse(DateTimeUtils.isInRange(low, up, lastDay, "yyyy/MM/dd", DateTimeUtils.EXCLUSIVE_TYPE_RANGE));
        assertTrue(DateTimeUtils.isInRange(low, up, inside, "yyyy/MM/dd", DateTimeUtils.EXCLUSIVE_TYPE_RANGE));
        assertFalse(DateTimeUtils.isInRange(low, up, inside, "yyyy/MM/dd", "OTRO"));
    }

    @Test
    public void convertsAndNamesDates() throws Exception {
        // Day, month and year are given as numbers, with the month counting from 1.
        Date date = DateTimeUtils.getDate("ddMMyyyy", 5, 3, 2020);
        assertEquals("2020-03-05", DateTimeUtils.getStringDate("yyyy-MM-dd", date));
        assertEquals("01/01/1970 00:00", DateTimeUtils.getStringDate("dd/MM/yyyy HH:mm", new Date(0), UTC));
        assertEquals(3600000L, DateTimeUtils.getDate("dd/MM/yyyy HH:mm", "01/01/1970 01:00", UTC).getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        assertEquals("marzo", DateTimeUtils.getSpanishMonth(calendar));
        String nextYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        assertEquals(nextYear, DateTimeUtils.getPeriodTimeWithRegardToNow(Calendar.YEAR, 1, "yyyy"));
        assertTrue(Math.abs(DateTimeUtils.getTodayTimestamp().getTime() - System.currentTimeMillis()) < 60000);
    }
}
