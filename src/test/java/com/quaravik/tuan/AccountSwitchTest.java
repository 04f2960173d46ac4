/*
 * Tests the saved-accounts screen and the DataBaseHelper store behind it: switching, refusals,
 * deletion and adding an account. Each test starts signed in as the dealer, whose row is marked
 * current. Other accounts are written straight into the store before the list opens. rows reads
 * the list through its adapter and stored reads the database, so a test can check the screen and
 * the store separately.
 */
package com.quaravik.tuan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quaravik.tuan.activity.AccountAddActivity;
import com.quaravik.tuan.activity.AccountManageActivity;
import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.bean.UserModel;
import com.quaravik.tuan.dialog.CustomDialog;
import com.quaravik.tuan.util.DataBaseHelper;
import com.quaravik.tuan.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSwitchTest extends ServerTestCase {

    private DataBaseHelper db;
    /**
     * Set by openList; rows and the tap helpers read it.
     */
    private ListView list;

    @Before
    public void startAsDealer() {
        signInDealer();
        db = new DataBaseHelper(app);
    }

    private AccountManageActivity openList() {
        AccountManageActivity manage = start(AccountManageActivity.class, new Intent().putExtra("name", "杭州示例冷饮商行"));
        list = (ListView) manage.findViewById(R.id.listView);
        return manage;
    }

    /** "name phone" per row, " *" marking the current one. */
    private String rows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter rather than taken from laid-out children, so
            // every position is read whether or not it is on screen.
            View row = list.getAdapter().getView(i, null, list);
            out.append(i > 0 ? ", " : "").append(text(row.findViewById(R.id.tv_name))).append(' ')
                    .append(text(row.findViewById(R.id.tv_phone)))
                    .append(row.findViewById(R.id.tv_current).getVisibility() == View.VISIBLE ? " *" : "");
        }
        return out.toString();
    }

    /** The stored accounts as "phone:token:name". */
    private String stored() {
        StringBuilder out = new StringBuilder();
        for (UserModel user : db.getAllUser()) {
            out.append(out.length() > 0 ? " " : "").append(user.getPhone() + ":" + user.getToken() + ":" + user.getName());
        }
        return out.toString();
    }

    private void tapRowForToast(int position, String toast) throws Exception {
        // Wraps an item click in a throwaway View, so clickToast can perform the click and check
        // the toast it raises.
        clickToast(new View(app) {
            @Override
            public boolean performClick() {
                return list.performItemClick(null, position, position);
            }
        }, toast);
    }

    private void longPressDelete(int position) {
        // Calls the long-click listener directly, confirms with the positive button, and then runs
        // the queued main-looper work.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchingChecksTheStoredTokenAndLogsIn() throws Exception {
        db.addNewIfExcite("13800000002", "seed-token-factory", "示例食品厂", false);
        AccountManageActivity manage = openList();
        // The added account is listed before the signed-in one, which carries the current marker.
        assertEquals("示例食品厂 13800000002, 杭州示例冷饮商行 13800000001 *", rows());
        list.performItemClick(null, 0, 0);
        // Switching opens the main screen, stores the other account's token and phone, and
        // finishes the list.
        next(FirstPageActivity.class);
        assertEquals("seed-token-factory 13800000002", SPManager.getInstance(app).getUserToken() + " "
                + SPManager.getInstance(app).getLoginPhone());
        assertTrue(manage.isFinishing());
    }

    @Test
    public void refusedAndExpiredAccountsAndDeletes() throws Exception {
        // Marks the factory account as blacklisted on the server, so tapping it shows a toast and
        // keeps the dealer's token.
        user("13800000002").put("check_status", "check_black");
        db.addNewIfExcite("13800000002", "seed-token-factory", "示例食品厂", false);
        // This token is unknown to the server; tapping that row shows an expiry toast and opens
        // AccountAddActivity.
        db.addNewIfExcite("13800000004", "stale-token", "钱新店", false);
        openList();
        tapRowForToast(0, "您已被加入黑名单");
        assertEquals("seed-token-dealer", SPManager.getInstance(app).getUserToken());
        tapRowForToast(1, "该账号已过期,请重新登录");
        next(AccountAddActivity.class);
        // After the expired row is tapped, only the two valid accounts remain listed.
        assertEquals("示例食品厂 13800000002, 杭州示例冷饮商行 13800000001 *", rows());

        // Tapping the current account starts nothing, even after a 200 ms wait.
        list.performItemClick(null, 1, 1);
        settle(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Position 1 is the current account here, so its deletion is refused with a toast.
        longPressDelete(1);
        assertEquals("当前登录账户不允许删除", ShadowToast.getTextOfLatestToast());
        // Deleting position 0 removes the factory account from both the list and the store.
        longPressDelete(0);
        assertEquals("杭州示例冷饮商行 13800000001 *", rows());
        assertEquals("13800000001:seed-token-dealer:杭州示例冷饮商行", stored());
    }

    @Test
    public void addingChecksFieldsThenLogsInAndJoinsTheList() throws Exception {
        AccountManageActivity manage = openList();
        manage.findViewById(R.id.text).performClick();
        ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
        AccountAddActivity add = start(AccountAddActivity.class, request.intent);
        View btn = add.findViewById(R.id.btn);
        type(add, R.id.text1, "13800000001");
        type(add, R.id.text2, "abc123");
        // A phone that is already in the list is refused before any login.
        clickToast(btn, "该用户已被添加");
        type(add, R.id.text1, "13800000002");
        type(add, R.id.text2, "wrong1");
        // Each of three wrong passwords shows a toast; the fourth attempt shows a CustomDialog
        // instead.
        for (int i = 0; i < 3; i++) {
            clickToast(btn, "账号或密码错误");
        }
        btn.performClick();
        waitDialog(CustomDialog.class);

        type(add, R.id.text2, "abc123");
        btn.performClick();
        // The correct password logs in, finishes the add screen with RESULT_OK, and switches the
        // stored login phone.
        waitFinished(add);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("13800000002", SPManager.getInstance(app).getLoginPhone());
        // Feeds the add screen's result back to the list, which reloads with the new account last
        // and marked current.
        shadowOf(manage).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("杭州示例冷饮商行 13800000001, 李厂长 13800000002 *", rows());
        // The new token comes from the server, so only the known prefix is compared.
        assertTrue(stored(), stored().startsWith("13800000001:seed-token-dealer:杭州示例冷饮商行 13800000002:"));
    }

    @Test
    public void storeReplacesOnlyWhenAskedAndDropsTokenlessRows() {
        // With the flag true a new phone is added. The next call, with the flag false, keeps t1,
        // and the one after that, with true, overwrites it with t2.
        db.addNewIfExcite("13800000001", "t1", "甲", true);
        db.addNewIfExcite("13800000001", "t2", "乙", false);
        assertEquals("13800000001:t1:甲", stored());
        db.addNewIfExcite("13800000001", "t2", "乙", true);
        // addNewfromOld skips an empty phone and an empty token, adds a new phone, and overwrites
        // an existing one, so t4 replaces t2.
        db.addNewfromOld("", "t3", "丙");
        db.addNewfromOld("13800000002", "", "丙");
        assertEquals("13800000001:t2:乙", stored());
        db.addNewfromOld("13800000002", "t3", "丙");
        db.addNewfromOld("13800000001", "t4", "丁");
        // Null and empty tokens are still stored, which makes four rows, until
        // deleteWhereTokenNull removes both.
        db.addNewIfExcite("13800000003", null, "戊", false);
        db.addNewIfExcite("13800000004", "", "己", false);
        assertEquals(4, db.getAllUser().size());
        db.deleteWhereTokenNull();
        assertEquals("13800000001:t4:丁 13800000002:t3:丙", stored());
        // delete returns the number of rows removed: 0 for an unknown phone and 0 for null.
        assertEquals(0, db.delete("13800000009") + db.delete(null));
        assertEquals(1, db.delete("13800000002"));
        assertEquals("13800000001:t4:丁", stored());
    }
}
