/*
 * Checks SPManager's stored session: values saved at login read back, userLogout clears them, and
 * the audit type is derived from the stored check-status string. SPManager's static state is
 * cleared before each test, so getInstance builds a fresh manager that reads the preferences as
 * they stand.
 */
package com.quaravik.tuan;

import android.content.Context;

import com.quaravik.tuan.util.SPManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Stored session (SPManager). */
public class SessionTest extends ServerTestCase {

    @Test
    public void keepsTheSessionAndLogoutClearsAll() {
        SPManager sp = SPManager.getInstance(app);
        sp.saveLoginData("seed-token-dealer", "张三", "13800000001");
        sp.setCompanyName("冰团商行");
        sp.setProvince("广东省");
        sp.savePayType(3);
        sp.saveAddressInfo("广州市天河路1号");
        sp.saveUserCheckPass("check_pass");
        assertEquals("seed-token-dealer", sp.getUserToken());
        assertEquals("13800000001", sp.getLoginPhone());
        assertEquals("张三", sp.getUserName());
        assertEquals("冰团商行", sp.getCompanyName());
        assertEquals("广东省", sp.getProvince());
        assertEquals(3, sp.getPayType());
        // No audit type is saved directly; 2 comes from the check_pass status saved above.
        assertEquals(2, sp.getAudittype());

        sp.userLogout();
        assertNull(sp.getUserToken());
        assertNull(sp.getLoginPhone());
        // After logout, the name and company read "" while the token, phone, address and status
        // read null, so the getters fall back to different values.
        assertEquals("", sp.getUserName());
        assertEquals("", sp.getCompanyName());
        assertEquals(0, sp.getPayType());
        assertNull(sp.getAddressInfo());
        assertNull(sp.getUserCheckPass());
        assertEquals(-1, sp.getAudittype());
    }

    @Test
    public void auditTypeFollowsTheStoredCheckStatus() {
        // A status stored by an earlier run is mapped when first asked.
        app.getSharedPreferences("xingshui", Context.MODE_PRIVATE).edit()
                .putString("userCheckPass", "check_black").commit();
        // Created only after the preference is written, so the first read sees check_black from
        // disk.
        SPManager sp = SPManager.getInstance(app);
        assertEquals(4, sp.getAudittype());

        String[] statuses = {"check_waiting", "check_pass", "check_fail", "check_black", "checking", null};
        // Matched by index: waiting 1, pass 2, fail 3, black 4; any other string or null gives -1.
        int[] types = {1, 2, 3, 4, -1, -1};
        for (int i = 0; i < statuses.length; i++) {
            sp.saveUserCheckPass(statuses[i]);
            // The status is the assertion message, so a failure names the case, "null" included.
            assertEquals(statuses[i], types[i], sp.getAudittype());
        }
    }
}
