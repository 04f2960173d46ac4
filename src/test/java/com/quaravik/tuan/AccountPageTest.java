/*
 * Tests the account tab of the main screen for two user types seeded on the test server. Each test
 * signs in through the ServerTestCase helpers, opens the tab, and waits for the coupon text, which
 * signals that the page has its data. The tests then read the badges, view visibility, and the
 * URLs the entries pass to WebViewActivity. The last test checks that a stored review status
 * differing from the server's sends the user to login and finishes the main screen.
 */
package com.quaravik.tuan;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class AccountPageTest extends ServerTestCase {

    /**
     * Set by openAccountPage; tests read it for views outside the fragment, such as the message
     * image in the bottom bar.
     */
    private FirstPageActivity main;

    /** Starts the main screen, taps the account tab and waits for the account's coupon text. */
    private View openAccountPage(String coupons) throws Exception {
        main = start(FirstPageActivity.class, null);
        main.findViewById(R.id.bomview3).performClick();
        // Lets the tab switch settle before the fragment is looked up by its class-name tag.
        settle(50);
        View page = main.getSupportFragmentManager().findFragmentByTag(MyAccountFragment.class.getName()).getView();
        waitText(page.findViewById(R.id.tv05), coupons);
        // Drains every activity the main screen started on its own, so that later next calls see
        // only the activities the test triggers.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops what the main screen opened by itself
        }
        return page;
    }

    /**
     * Reads the five badges as one string, with "-" for a hidden badge; for example, visible 1,
     * two hidden, then 99+ and 12 give "1 - - 99+ 12".
     */
    private String badges(View page) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.tv00, R.id.tv01, R.id.tv02, R.id.tv03, R.id.tv04}) {
            View badge = page.findViewById(id);
            out.append(badge.getVisibility() == View.VISIBLE ? text(badge) : "-").append(' ');
        }
        return out.toString().trim();
    }

    private String urlOpenedBy(View page, int id) throws Exception {
        page.findViewById(id).performClick();
        // Strips the server base URL so the assertions compare only the path and query.
        return next(WebViewActivity.class).getStringExtra("url").replace(server.url(), "");
    }

    @Test
    public void accountPageShowsTheAccountAndOpensItsEntries() throws Exception {
        signInDealer();
        View page = openAccountPage("3张");
        assertEquals("王经销 13800000001",
                text(page.findViewById(R.id.username)) + " " + text(page.findViewById(R.id.number)));
        assertEquals("2 1 1 1 2", badges(page));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ys_xs_downguide_mymsg_image).getVisibility());
        int[] orders = {R.id.view, R.id.view0, R.id.view1, R.id.view2, R.id.view3};
        // Each of the five order entries opens MyOrdersActivity with an index equal to its
        // position, from 0 to 4.
        for (int i = 0; i < orders.length; i++) {
            page.findViewById(orders[i]).performClick();
            assertEquals(i, next(MyOrdersActivity.class).getIntExtra("index", -1));
        }
        // The member pages share this prefix and carry the account's token; some also append extra
        // query flags.
        String h5 = "app/index.html#/", token = "?token=seed-token-dealer";
        assertEquals(h5 + "messagelist" + token + "&push=1", urlOpenedBy(page, R.id.right));
        assertEquals(h5 + "requirereturnlist" + token, urlOpenedBy(page, R.id.view4));
        assertEquals(h5 + "MyTG" + token, urlOpenedBy(page, R.id.rl_my_tg));
        // The agreement and privacy pages are plain files with no token.
        assertEquals("reg_jxs.html", urlOpenedBy(page, R.id.rl_yhxy));
        assertEquals("privacypolicy.html", urlOpenedBy(page, R.id.rl_yszc));
        assertEquals(h5 + "userbanlance" + token + "&month=1&creditlimit=1", urlOpenedBy(page, R.id.lv_balance));
        assertEquals(h5 + "couponlist" + token, urlOpenedBy(page, R.id.coupon));
        assertEquals(h5 + "vipindex" + token, urlOpenedBy(page, R.id.vip));

        page.findViewById(R.id.services_phone).performClick();
        AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定拨打示例配送中心配送服务电话0571-8765-4321？", shadowOf(dial).getMessage().toString());
        dial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dial URI removes the dashes from the displayed number.
        assertEquals("tel:057187654321", nextActivity().getDataString());
        page.findViewById(R.id.aboutUs).performClick();
        assertEquals("400-800-1234", next(AboutUsActivity.class).getStringExtra("service"));
    }

    @Test
    public void factoryPageFollowsTheBadgeBalanceAndPhoneRules() throws Exception {
        // In the badges below, a refund count of 100 appears capped as 99+, while 12 unread
        // messages appear as they are.
        user("13800000002").put("refund_num", 100).put("un_read_msg_num", 12)
                .put("quota_all", 5000);
        // An empty service number makes the phone entry show a toast instead of a dial dialog.
        server.state().getJSONObject("service").put("service_call", "");
        signInFactory();
        // The stored user type is changed after sign-in and before the page opens.
        SPManager.getInstance(app).setUserType("1");
        View page = openAccountPage("无可用优惠券");
        assertEquals("1 - - 99+ 12", badges(page));
        assertEquals(View.GONE, main.findViewById(R.id.ys_xs_downguide_mymsg_image).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rl_my_tg).getVisibility());
        assertEquals("app/index.html#/userbanlance?token=seed-token-factory&month=0&creditlimit=1",
                urlOpenedBy(page, R.id.lv_balance));
        clickToast(page.findViewById(R.id.services_phone), "号码未知,无法拨打");
    }

    @Test
    public void changedReviewStatusSendsTheUserToLogin() throws Exception {
        signInDealer();
        // Stores a waiting status that differs from the server's. Opening the tab adopts the
        // server's value, as the assertion below shows, and goes to login.
        SPManager.getInstance(app).saveUserCheckPass("check_waiting");
        main = start(FirstPageActivity.class, null);
        main.findViewById(R.id.bomview3).performClick();
        // Skips the activities started earlier until the login screen appears.
        while (!LoginActivity.class.getName().equals(nextActivity().getComponent().getClassName())) {
            // skips what the main screen opened by itself
        }
        assertEquals("check_pass", SPManager.getInstance(app).getUserCheckPass());
        assertTrue(main.isFinishing());
    }
}
