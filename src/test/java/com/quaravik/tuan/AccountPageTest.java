package com.quaravik.tuan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.quaravik.tuan.activity.AboutUsActivity;
import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.activity.MyOrdersActivity;
import com.quaravik.tuan.activity.WebViewActivity;
import com.quaravik.tuan.fragment.MyAccountFragment;
import com.quaravik.tuan.util.SPManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountPageTest extends AccountTestSupport {

    private FirstPageActivity main;

    /** Starts the main screen, taps the account tab and waits for the account's data. */
    private View openAccountPage(String coupons) throws Exception {
        main = start(FirstPageActivity.class, null);
        main.findViewById(R.id.bomview3).performClick();
        settle(50);
        View page = main.getSupportFragmentManager().findFragmentByTag(MyAccountFragment.class.getName()).getView();
        waitText(page, R.id.tv05, coupons);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops what the main screen opened on its own
        }
        return page;
    }

    private String urlOpenedBy(View page, int id) throws Exception {
        page.findViewById(id).performClick();
        return next(WebViewActivity.class).getStringExtra("url");
    }

    @Test
    public void accountPageShowsTheAccountAndOpensItsEntries() throws Exception {
        signIn("seed-token-dealer", "王经销", "13800000001");
        View page = openAccountPage("3张");
        assertEquals("王经销", text(page, R.id.username));
        assertEquals("13800000001", text(page, R.id.number));
        assertEquals("2 1 1 1 2", text(page, R.id.tv00) + " " + text(page, R.id.tv01) + " " + text(page, R.id.tv02)
                + " " + text(page, R.id.tv03) + " " + text(page, R.id.tv04));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ys_xs_downguide_mymsg_image).getVisibility());

        int[] views = {R.id.view, R.id.view0, R.id.view1, R.id.view2, R.id.view3};
        for (int i = 0; i < views.length; i++) {
            page.findViewById(views[i]).performClick();
            assertEquals(i, next(MyOrdersActivity.class).getIntExtra("index", -1));
        }
        String app = server.url() + "app/index.html#/";
        String token = "?token=seed-token-dealer";
        assertEquals(app + "messagelist" + token + "&push=1", urlOpenedBy(page, R.id.right));
        assertEquals(app + "requirereturnlist" + token, urlOpenedBy(page, R.id.view4));
        assertEquals(app + "MyTG" + token, urlOpenedBy(page, R.id.rl_my_tg));
        assertEquals(server.url() + "reg_jxs.html", urlOpenedBy(page, R.id.rl_yhxy));
        assertEquals(server.url() + "privacypolicy.html", urlOpenedBy(page, R.id.rl_yszc));
        assertEquals(app + "userbanlance" + token + "&month=1&creditlimit=1", urlOpenedBy(page, R.id.lv_balance));
        assertEquals(app + "couponlist" + token, urlOpenedBy(page, R.id.coupon));
        assertEquals(app + "vipindex" + token, urlOpenedBy(page, R.id.vip));

        page.findViewById(R.id.services_phone).performClick();
        AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定拨打示例配送中心配送服务电话0571-8765-4321？", shadowOf(dial).getMessage().toString());
        dial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("tel:057187654321", nextActivity().getDataString());

        page.findViewById(R.id.aboutUs).performClick();
        assertEquals("400-800-1234", next(AboutUsActivity.class).getStringExtra("service"));
    }

    @Test
    public void factoryPageFollowsTheCountAndBalanceRules() throws Exception {
        user(1).put("refund_num", 100).put("un_read_msg_num", 12).put("quota_all", 5000);
        server.state().getJSONObject("service").put("service_call", "");
        signIn("seed-token-factory", "李厂长", "13800000002");
        SPManager.getInstance(app).setUserType("1");
        View page = openAccountPage("无可用优惠券");
        assertEquals("1", text(page, R.id.tv00));
        assertEquals(View.GONE, page.findViewById(R.id.tv01).getVisibility());
        assertEquals("99+", text(page, R.id.tv03));
        assertEquals("12", text(page, R.id.tv04));
        assertEquals(View.GONE, main.findViewById(R.id.ys_xs_downguide_mymsg_image).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rl_my_tg).getVisibility());
        assertEquals(server.url() + "app/index.html#/userbanlance?token=seed-token-factory&month=0&creditlimit=1",
                urlOpenedBy(page, R.id.lv_balance));
        clickForToast(page.findViewById(R.id.services_phone), "号码未知,无法拨打");
    }

    @Test
    public void changedReviewStatusSendsTheUserToLogin() throws Exception {
        signIn("seed-token-dealer", "王经销", "13800000001");
        SPManager.getInstance(app).saveUserCheckPass("check_waiting");
        main = start(FirstPageActivity.class, null);
        main.findViewById(R.id.bomview3).performClick();
        Intent login;
        do {
            login = nextActivity();
        } while (!LoginActivity.class.getName().equals(login.getComponent().getClassName()));
        assertEquals("check_pass", SPManager.getInstance(app).getUserCheckPass());
        assertTrue(main.isFinishing());
    }
}
