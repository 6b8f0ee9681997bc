/*
 * Robolectric unit tests that pin the behaviour of the shared base utilities: preference defaults
 * and chained writes, MD5 hex output, map sorting by value, time formatting and parsing, and phone
 * and password validation. Each test goes only through the utilities' public calls, so a change in
 * their rules shows up here as a failed expectation.
 */
package com.elmemex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.RegularUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.TimeUtils;
import com.elmemex.base.util.maputils.MapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    @Test
    public void spUtilDefaultsAndChaining() {
        // Unset keys are expected to read as an empty string, false, 0 or 0L unless a default is
        // passed, in which case the default comes back.
        SPUtil sp = SPUtil.getInstance();
        assertEquals("", sp.getString("userbean"));
        assertEquals("x", sp.getString("openid", "x"));
        assertFalse(sp.getBoolean("notFirst"));
        assertTrue(sp.getBoolean("toText", true));
        assertEquals(0, sp.getInt("sort"));
        assertEquals(5, sp.getInt("volume", 5));
        assertEquals(0L, sp.getLong("start"));

        // Each put returns the SPUtil, so writes chain. A fresh getInstance must see the stored
        // values, and they must win over the defaults passed below.
        sp.putBoolean("notFirst", true).putString("username", "13812345678").putInt("sort", 2).putLong("start", 9L);
        assertTrue(SPUtil.getInstance().getBoolean("notFirst"));
        assertEquals("13812345678", SPUtil.getInstance().getString("username"));
        assertEquals(2, SPUtil.getInstance().getInt("sort", 5));
        assertEquals(9L, SPUtil.getInstance().getLong("start", 1L));
    }

    @Test
    public void md5IsLowerCaseHex() {
        // The expected values are MD5 digests written as 32 lowercase hex characters, including
        // the digest of the empty string. Non-ASCII input must also give 32 characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utlis.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utlis.md5(""));
        assertEquals(32, MD5Utlis.md5("录音转文字").length());
    }

    @Test
    public void sortMapByValueOrdersByValueAndStaysMutable() {
        Map<String, String> data = new HashMap<>();
        data.put("mobile", "13812345678");
        data.put("password", "b1");
        data.put("code", "a9");
        Map<String, String> sorted = MapUtils.sortMapByValue(data);
        // Values sort as strings, so the digit-led value comes before "a9", which comes before
        // "b1", and the keys follow their values.
        assertEquals(Arrays.asList("13812345678", "a9", "b1"), new ArrayList<>(sorted.values()));
        assertEquals(Arrays.asList("mobile", "code", "password"), new ArrayList<>(sorted.keySet()));
        // The sorted map must accept new entries, so it cannot be a read-only view.
        sorted.put("service", "passport.loginMobile");
        assertEquals(4, sorted.size());
    }

    @Test
    public void timeFormats() {
        // The date formats depend on the default time zone, so it is pinned to UTC+8 and restored
        // in finally.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // The input is milliseconds: 3,723,000 ms is 1 h 2 min 3 s. The 999 ms remainder is
            // dropped, not rounded.
            assertEquals("01:02:03", TimeUtils.secondToHHmmss(3_723_000));
            assertEquals("01:02:03", TimeUtils.secondToHHmmss(3_723_999L));
            assertEquals("00:00:00", TimeUtils.secondToHHmmss(0));
            assertEquals("00:00", TimeUtils.secondTommss(0L));
            // Minutes do not wrap at 60: 3,665,000 ms is 61 min 5 s.
            assertEquals("61:05", TimeUtils.secondTommss(3_665_000L));
            // a remaining duration: no time zone offset
            assertEquals("01:02:03", TimeUtils.timeFormat("HH:mm:ss", 3_723_000));
            // a date: the device time zone
            assertEquals("1970/01/01 08:00", TimeUtils.timeFormat("yyyy/MM/dd HH:mm", 0L));
            // Epoch 0 in UTC+8 is 08:00 on 1 January 1970.
            assertEquals("01-01 08:00", TimeUtils.timeToMMddHHmm(0L));
            String name = TimeUtils.getStringDate();
            // Only the 14-digit shape is checked, since the value depends on the current time.
            assertTrue(name.matches("\\d{14}"));
            // Parsing and then formatting with the same pattern must round-trip, and text that is
            // not a date must yield 0.
            long time = TimeUtils.StringToDate("2030-05-06 07:08:09");
            assertEquals("2030-05-06 07:08:09", TimeUtils.timeFormat("yyyy-MM-dd HH:mm:ss", time));
            assertEquals(0L, TimeUtils.StringToDate("永久"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void phoneAndPasswordRules() {
        // The pinned phone rule: exactly 11 digits, where a 13 or 19 prefix passes and 12 fails,
        // and empty input fails.
        assertTrue(RegularUtils.validatePhoneNumber("13812345678"));
        assertTrue(RegularUtils.validatePhoneNumber("19912345678"));
        assertFalse(RegularUtils.validatePhoneNumber("12812345678"));
        assertFalse(RegularUtils.validatePhoneNumber("1381234567"));
        assertFalse(RegularUtils.validatePhoneNumber("138123456789"));
        assertFalse(RegularUtils.validatePhoneNumber(""));

        // A password needs 6 to 16 characters and no space, so 5 and 17 characters fail.
        assertTrue(RegularUtils.isPassword("abc123"));
        assertTrue(RegularUtils.isPassword("abcdefgh12345678"));
        assertFalse(RegularUtils.isPassword("abc12"));
        assertFalse(RegularUtils.isPassword("abcdefgh123456789"));
        assertFalse(RegularUtils.isPassword("abc 123"));
    }
}
