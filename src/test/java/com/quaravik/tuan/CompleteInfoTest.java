/*
 * Drives the company-info screen in edit mode for a signed-in dealer. It checks three things:
 * stored profile values fill the form, submit checks the fields in a fixed order, and a complete
 * submit updates both the server row and local preferences. Before each test the dealer is signed
 * in and the SPManager singleton is kept in sp. Values written through sp before open() are
 * therefore what the screen reads when it is created.
 */
package com.quaravik.tuan;

import android.content.Intent;
import android.view.View;

import com.quaravik.tuan.activity.CompleteInfoActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CompleteInfoTest extends AccountTestSupport {

    private SPManager sp;
    private CompleteInfoActivity info;

    @Before
    public void startAsDealer() {
        // Runs before every test, so each case starts with a dealer session; sp is taken only
        // after the sign-in.
        signInDealer();
        sp = SPManager.getInstance(app);
    }

    private void open() {
        // isReg false opens the page for editing. The first test checks this through the visible
        // exit button and the hidden registration notice.
        info = start(CompleteInfoActivity.class, new Intent().putExtra("isReg", false));
    }

    @Test
    public void editShowsStoredInfoAndSubmitsChanges() throws Exception {
        sp.setCompanyName("杭州示例冷饮商行");
        sp.setContact("王经销");
        sp.setPhone("13800000001");
        sp.setIntro("冷饮批发零售");
        open();
        // Only the contact is stored, yet the display-name field tv00 shows it too, so the
        // expected string holds "王经销" twice.
        assertEquals("王经销 杭州示例冷饮商行 王经销 13800000001 冷饮批发零售", text(info.findViewById(R.id.tv00)) + " "
                + text(info.findViewById(R.id.tv01)) + " " + text(info.findViewById(R.id.tv_name)) + " "
                + text(info.findViewById(R.id.phoneNumber)) + " " + text(info.findViewById(R.id.tv_introduction)));
        assertEquals(View.VISIBLE, info.findViewById(R.id.exit_account).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.tv_reg_check).getVisibility());
        // With every text field filled from preferences, submit still stops at the missing
        // province, city and area.
        clickToast(info.findViewById(R.id.submit_info), "请选择省市区信息!");

        info.findViewById(R.id.bigAddressTv).performClick();
        // Whatever these picker arguments select must resolve to 浙江省杭州市西湖区, which the next line
        // checks.
        pickAddress(3, -1, 2);
        assertEquals("浙江省杭州市西湖区", text(info.findViewById(R.id.bigAddressTv)));
        type(info, R.id.tv01, "新冷饮商行");
        pickPicture(info, R.id.tv02);
        clickToast(info.findViewById(R.id.submit_info), "信息提交成功");
        // A successful edit leaves the page open instead of finishing it.
        assertFalse(info.isFinishing());
        // The server row holds the new company name and the address split into its three parts.
        assertEquals("新冷饮商行 浙江省 杭州市 西湖区", fields(DEALER, " ", "company_name", "province", "city", "area"));
        String licence = fields(DEALER, " ", "license_img_url");
        // The licence URL must sit under the test server's upload path, so the picture was
        // uploaded before the info was submitted.
        assertTrue(licence, licence.startsWith(server.url() + "files/up"));
        // Local preferences take the same company, province and licence URL that the server
        // stored.
        assertEquals("新冷饮商行 浙江省 " + licence, sp.getCompanyName() + " " + sp.getProvince() + " " + sp.getLicenseImgUrl());
    }

    @Test
    public void typedTextAndACameraShotOutliveLeavingThePage() throws Exception {
        // Built through a controller rather than open(), so the test can drive the activity's
        // lifecycle.
        ActivityController<CompleteInfoActivity> page = Robolectric.buildActivity(CompleteInfoActivity.class,
                new Intent().putExtra("isReg", false)).setup();
        type(page.get(), R.id.tv01, "新冷饮商行");
        // Leaving the page and coming back must keep the typed company name.
        page.pause().stop().restart().start().resume();
        assertEquals("新冷饮商行", text(page.get().findViewById(R.id.tv01)));
        takePhotoAcrossRebuild(page, R.id.head_view);
    }

    @Test
    public void requiredFieldsAreCheckedInOrderAndExitLogsOut() throws Exception {
        open();
        // fields and toasts are parallel arrays: toasts[i] is expected while fields[i] is the
        // first empty field.
        int[] fields = {R.id.tv00, R.id.tv01, R.id.tv_name, R.id.phoneNumber, R.id.tv_introduction};
        String[] toasts = {"请完善页面显示名称!", "请输入企业名称!", "请输入联系人!", "请输入联系电话!", "请输入简介!"};
        // A lone space in the display name still counts as empty, so the first toast is the
        // display-name one.
        type(info, R.id.tv00, " ");
        // Each pass clicks submit, expects the toast for the first empty field, then fills that
        // field. After five passes only the address is missing.
        for (int i = 0; i < fields.length; i++) {
            clickToast(info.findViewById(R.id.submit_info), toasts[i]);
            type(info, fields[i], "填写");
        }
        clickToast(info.findViewById(R.id.submit_info), "请选择省市区信息!");
        // Confirming exit opens login, finishes this page and clears the stored token.
        confirmExit(info);
        next(LoginActivity.class);
        assertTrue(info.isFinishing());
        assertNull(sp.getUserToken());
    }
}
