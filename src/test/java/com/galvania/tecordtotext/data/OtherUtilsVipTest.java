/*
 * Checks how OtherUtils reads the signed-in user from the userbean JSON kept in SPUtil: the user
 * id, whether the user is VIP from the vip level and expiry time, the text vipTime() gives, and
 * that cleanDate() clears it all. With no stored user the id is 0 and isVip is false.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.utils.OtherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OtherUtilsVipTest {

    /**
     * Writes a minimal userbean with id 7, the given vip level, and either a quoted expiry string
     * or a JSON null.
     */
    private static void login(int vip, String expire) {
        String json = "{\"msg\":\"OK\",\"data\":{\"id\":7,\"vip\":" + vip + ",\"vipexpiretime\":" + (expire == null ? "null" : "\"" + expire + "\"") + "}}";
        SPUtil.getInstance().putString("userbean", json);
    }

    /**
     * Formats in the default time zone with the same pattern the literal expiry strings below use.
     */
    private static String at(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    @Test
    public void vipFollowsExpiryTime() {
        assertFalse(OtherUtils.isVip());
        assertEquals(0, OtherUtils.getUserId());

        // Level 12 with an expiry one day ahead is VIP; an expiry a minute past is not, and
        // neither is level 0 with no expiry.
        login(12, at(System.currentTimeMillis() + 86_400_000L));
        assertTrue(OtherUtils.isVip());
        assertEquals(7, OtherUtils.getUserId());

        login(12, at(System.currentTimeMillis() - 60_000L));
        assertFalse(OtherUtils.isVip());

        login(0, null);
        assertFalse(OtherUtils.isVip());

        // For level 13, vipTime gives the fixed text asserted here instead of a date; for level 12
        // it gives only the date part of the expiry.
        login(13, "2099-12-31 23:59:59");
        assertTrue(OtherUtils.isVip());
        assertEquals("永久", OtherUtils.vipTime());

        login(12, "2030-05-06 10:00:00");
        assertEquals("2030-05-06", OtherUtils.vipTime());

        OtherUtils.cleanDate();
        assertFalse(OtherUtils.isVip());
    }
}
