/*
 * Covers FirstPageActivity, the tabbed main screen. It tests tab switching and how the chosen tab
 * survives a rebuild, the factory user's single-page layout, the cart badge following the server
 * and ShoppingManager, routing by the pageIndex extra, and the advert dialog fed from the server.
 * Most tests sign in the dealer and open the screen through start(Intent), which sets the
 * component and then lets pending work settle for 300 ms. Tests that need newIntent or recreate
 * build the activity with a Robolectric controller instead.
 */
package com.quaravik.tuan;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.activity.MyOrdersActivity;
import com.quaravik.tuan.activity.OrderDetailsActivity;
import com.quaravik.tuan.activity.WebViewActivity;
import com.quaravik.tuan.fragment.FristPageFragment;
import com.quaravik.tuan.fragment.MyAccountFragment;
import com.quaravik.tuan.fragment.ShoppingFragment;
import com.quaravik.tuan.fragment.TuanGouPageFragment;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main tabs and cart badge, main routing, main page ads. */
public class MainPageTest extends ServerTestCase {

    /**
     * A null argument means a plain intent. setClass is needed because page() builds intents
     * without a component. The 300 ms settle lets loading and routing finish before the caller
     * asserts.
     */
    private FirstPageActivity start(Intent extras) throws Exception {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(app, FirstPageActivity.class);
        FirstPageActivity activity = start(FirstPageActivity.class, intent);
        settle(300);
        return activity;
    }

    /**
     * Signs in the dealer before opening, so the screen starts with the session whose token the
     * routing tests expect.
     */
    private FirstPageActivity dealer(Intent extras) throws Exception {
        signInDealer();
        return start(extras);
    }

    /**
     * pageIndex picks the screen the main page opens on top of itself when created.
     */
    private static Intent page(int index) {
        return new Intent().putExtra("pageIndex", index);
    }

    @Test
    public void tabsSwitchAndBadgeShowsTheServerCart() throws Exception {
        signInDealer();
        ActivityController<FirstPageActivity> main = Robolectric.buildActivity(FirstPageActivity.class).setup();
        FirstPageActivity activity = main.get();
        // Without extras the screen opens on the first-page fragment.
        assertTrue(activity.getLastFragment() instanceof FristPageFragment);
        activity.findViewById(R.id.bomview1).performClick();
        assertTrue(activity.getLastFragment() instanceof TuanGouPageFragment);
        // Selection follows the tab: only the group-buy tab's label is marked as selected.
        assertTrue(activity.findViewById(R.id.ys_xs_downguide_categorytextView).isSelected());
        assertFalse(activity.findViewById(R.id.ys_xs_downguide_shangchengtextView).isSelected());
        activity.findViewById(R.id.bomview2).performClick();
        assertTrue(activity.getLastFragment() instanceof ShoppingFragment);
        // A rebuild, as on rotation, brings the chosen tab back.
        activity = main.recreate().get();
        assertTrue(activity.getLastFragment() instanceof ShoppingFragment);
        assertTrue(activity.findViewById(R.id.ys_xs_downguide_gouwuchetextView).isSelected());
        activity.findViewById(R.id.bomview3).performClick();
        assertTrue(activity.getLastFragment() instanceof MyAccountFragment);

        final TextView badge = (TextView) activity.findViewById(R.id.ys_xs_downguide_gouwuchecount_textView);
        // The dealer's seeded cart holds 2 + 1 items.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "3".equals(text(badge)) && badge.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void factoryUserSeesOnlyTheAccountPage() throws Exception {
        signInFactory();
        // The user type is set to 1 after sign-in, which gives the factory layout.
        SPManager.getInstance(app).setUserType("1");
        ActivityController<FirstPageActivity> main = Robolectric.buildActivity(FirstPageActivity.class).setup();
        FirstPageActivity activity = main.get();
        assertTrue(activity.getLastFragment() instanceof MyAccountFragment);
        // All four bottom tabs are hidden, so the account page cannot be left.
        for (int id : new int[]{R.id.bomview0, R.id.bomview1, R.id.bomview2, R.id.bomview3}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // A push reopening the screen without a tab keeps the account page.
        main.newIntent(new Intent());
        assertTrue(activity.getLastFragment() instanceof MyAccountFragment);
    }

    @Test
    public void badgeFollowsTheBroadcast() throws Exception {
        FirstPageActivity activity = dealer(null);
        TextView badge = (TextView) activity.findViewById(R.id.ys_xs_downguide_gouwuchecount_textView);
        ShoppingManager cart = ShoppingManager.getInstance(app);
        // Counts up to 99 are shown as they are, and 100 or more shows "99+". An empty cart hides
        // the badge with INVISIBLE, which keeps its space, rather than GONE.
        cart.setGoodsNum(99);
        // The count reaches the badge through a broadcast, so a short settle is needed before each
        // check.
        settle(50);
        assertEquals("99", text(badge));
        assertEquals(View.VISIBLE, badge.getVisibility());
        cart.setGoodsNum(100);
        settle(50);
        assertEquals("99+", text(badge));
        cart.clearGouwuChe();
        settle(50);
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void pageIndexRoutesToItsScreen() throws Exception {
        String h5 = server.url() + "app/index.html#/activity?id=9";
        // pageIndex 0 with an h5_url on the app's own host opens WebViewActivity with that URL and
        // the dealer's token.
        dealer(page(0).putExtra("h5_url", h5));
        Intent web = next(WebViewActivity.class);
        assertEquals(h5, web.getStringExtra("url"));
        assertEquals("seed-token-dealer", web.getStringExtra("token"));

        // Each start opens another main screen, and next checks the activity it started.
        start(page(1));
        next(MyOrdersActivity.class);

        start(page(2));
        Intent coupons = nextActivity();
        // pageIndex 2 opens the coupon list, with the token both in the URL fragment and as an
        // extra.
        assertEquals(server.url() + "app/index.html#/couponlist?token=seed-token-dealer", coupons.getStringExtra("url"));
        assertEquals("seed-token-dealer", coupons.getStringExtra("token"));

        // pageIndex 3 opens the details of orderId, as order type 1.
        start(page(3).putExtra("orderId", "5001"));
        Intent details = next(OrderDetailsActivity.class);
        assertEquals("5001", details.getStringExtra("orderId"));
        assertEquals(1, details.getIntExtra("orderType", 0));
    }

    @Test
    public void tokenGoesOnlyToTheAppsOwnHostAndNothingOpensWithoutATarget() throws Exception {
        String port = server.url().substring("http://127.0.0.1".length());
        // Same host and port but https, and still no token, so the check covers the scheme as well
        // as the host.
        dealer(page(0).putExtra("h5_url", "https://127.0.0.1" + port + "x"));
        Intent otherScheme = nextActivity();
        assertEquals("https://127.0.0.1" + port + "x", otherScheme.getStringExtra("url"));
        assertFalse(otherScheme.hasExtra("token"));
        start(page(0).putExtra("h5_url", "http://example.com/x"));
        assertFalse(nextActivity().hasExtra("token"));

        // pageIndex 0 without h5_url and pageIndex 3 without orderId start nothing at all.
        start(page(0));
        start(page(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newIntentSwitchesTabOrExitsToLogin() throws Exception {
        signInDealer();
        ActivityController<FirstPageActivity> main = Robolectric.buildActivity(FirstPageActivity.class).setup();
        FirstPageActivity activity = main.get();
        // index 2 selects the cart tab, and pageIndex 1 also opens the order list.
        Intent toCart = new Intent(app, FirstPageActivity.class).putExtra("index", 2).putExtra("pageIndex", 1);
        main.newIntent(toCart);
        assertTrue(activity.getLastFragment() instanceof ShoppingFragment);
        assertTrue(activity.findViewById(R.id.ys_xs_downguide_gouwuchetextView).isSelected());
        next(MyOrdersActivity.class);

        // With exit set the screen goes to login and finishes; index 3 is not applied, so the cart
        // tab stays.
        main.newIntent(new Intent().putExtra("exit", true).putExtra("index", 3));
        next(LoginActivity.class);
        assertTrue(activity.isFinishing());
        assertTrue(activity.getLastFragment() instanceof ShoppingFragment);
    }

    @Test
    public void adsFromTheServerOpenTheirUrl() throws Exception {
        FirstPageActivity activity = dealer(null);
        // The advert dialog appears only after the server answers, so the test polls for it.
        waitFor(adShown(activity));
        ViewPager pager = (ViewPager) activity.mAdvertiseDialog.findViewById(R.id.viewPager);
        // The server serves two adverts. Tapping the first opens its URL with the token and
        // dismisses the dialog.
        assertEquals(2, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        Intent web = next(WebViewActivity.class);
        assertEquals(server.url() + "app/index.html#/activity?id=2", web.getStringExtra("url"));
        assertEquals("seed-token-dealer", web.getStringExtra("token"));
        assertFalse(activity.mAdvertiseDialog.isShowing());
    }

    /**
     * Checks for null first, because mAdvertiseDialog is set only once adverts arrive.
     */
    private static Callable<Boolean> adShown(final FirstPageActivity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.mAdvertiseDialog != null && activity.mAdvertiseDialog.isShowing();
            }
        };
    }
}
