package com.quaravik.tuan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.tuan.activity.AccountAddActivity;
import com.quaravik.tuan.activity.AccountManageActivity;
import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.dialog.CustomDialog;
import com.quaravik.tuan.util.DataBaseHelper;
import com.quaravik.tuan.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSwitchTest extends AccountTestSupport {

    private DataBaseHelper db;
    private ListView list;

    @Before
    public void signInDealer() {
        signIn("seed-token-dealer", "王经销", "13800000001");
        db = new DataBaseHelper(app);
    }

    private AccountManageActivity openList() {
        AccountManageActivity manage = start(AccountManageActivity.class, new Intent().putExtra("name", "杭州示例冷饮商行"));
        list = (ListView) manage.findViewById(R.id.listView);
        return manage;
    }

    /** "name phone" of the row, with " *" when it is marked current. */
    private String row(int position) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.tv_name) + " " + text(row, R.id.tv_phone)
                + (row.findViewById(R.id.tv_current).getVisibility() == View.VISIBLE ? " *" : "");
    }

    private void longPressDelete(int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void switchingChecksTheStoredTokenAndLogsIn() throws Exception {
        db.addNewIfExcite("13800000002", "seed-token-factory", "示例食品厂", false);
        AccountManageActivity manage = openList();
        assertEquals(2, list.getCount());
        assertEquals("示例食品厂 13800000002", row(0));
        assertEquals("杭州示例冷饮商行 13800000001 *", row(1));
        list.performItemClick(null, 0, 0);
        next(FirstPageActivity.class);
        assertEquals("seed-token-factory", SPManager.getInstance(app).getUserToken());
        assertEquals("13800000002", SPManager.getInstance(app).getLoginPhone());
        assertTrue(manage.isFinishing());
    }

    @Test
    public void refusedAndExpiredAccountsAndDeletes() throws Exception {
        user(1).put("check_status", "check_black");
        db.addNewIfExcite("13800000002", "seed-token-factory", "示例食品厂", false);
        db.addNewIfExcite("13800000004", "stale-token", "钱新店", false);
        openList();
        clickRowForToast(0, "您已被加入黑名单");
        assertEquals("seed-token-dealer", SPManager.getInstance(app).getUserToken());

        clickRowForToast(1, "该账号已过期,请重新登录");
        assertFalse(db.isExistWithPhone("13800000004"));
        assertEquals(2, list.getCount());
        next(AccountAddActivity.class);

        list.performItemClick(null, 1, 1);
        settle(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        longPressDelete(1);
        assertEquals(2, list.getCount());
        longPressDelete(0);
        assertEquals(1, list.getCount());
        assertFalse(db.isExistWithPhone("13800000002"));
    }

    private void clickRowForToast(final int position, String toast) throws Exception {
        View fake = new View(app) {
            @Override
            public boolean performClick() {
                return list.performItemClick(null, position, position);
            }
        };
        clickForToast(fake, toast);
    }

    @Test
    public void addedAccountLogsInAndJoinsTheList() throws Exception {
        AccountManageActivity manage = openList();
        manage.findViewById(R.id.text).performClick();
        ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
        AccountAddActivity add = start(AccountAddActivity.class, request.intent);
        ((TextView) add.findViewById(R.id.text1)).setText("13800000002");
        ((TextView) add.findViewById(R.id.text2)).setText("abc123");
        add.findViewById(R.id.btn).performClick();
        waitFinish(add);
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("13800000002", SPManager.getInstance(app).getLoginPhone());
        assertTrue(db.isExistWithPhone("13800000002"));

        shadowOf(manage).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("杭州示例冷饮商行 13800000001", row(0));
        assertEquals("李厂长 13800000002 *", row(1));
    }

    @Test
    public void addingChecksFieldsThenOffersPasswordHelp() throws Exception {
        db.addNewIfExcite("13800000001", "seed-token-dealer", "王经销", false);
        AccountAddActivity add = start(AccountAddActivity.class, null);
        TextView phone = (TextView) add.findViewById(R.id.text1);
        TextView pass = (TextView) add.findViewById(R.id.text2);
        View btn = add.findViewById(R.id.btn);
        clickForToast(btn, "用户名不能为空");
        phone.setText("13800000001");
        clickForToast(btn, "密码不能为空");
        pass.setText("abc123");
        clickForToast(btn, "该用户已被添加");
        phone.setText("13800000002");
        pass.setText("wrong1");
        for (int i = 0; i < 3; i++) {
            clickForToast(btn, "账号或密码错误");
        }
        btn.performClick();
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof CustomDialog;
            }
        });
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
