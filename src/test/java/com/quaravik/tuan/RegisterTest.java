/*
 * Drives registration across its screens against the test server: a new phone registers, picks the
 * factory role, agrees to the terms and completes its company info; a taken phone and a wrong code
 * are refused; and a store account submits shop info for review. Each screen is started with the
 * intent the previous screen launched, read through next(). Fields are filled by typing, and the
 * results are checked through toasts and the account fields the server stores.
 */
package com.quaravik.tuan;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quaravik.tuan.activity.AccountAddActivity;
import com.quaravik.tuan.activity.CompleteInfoActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.activity.RegChooseRoleActivity;
import com.quaravik.tuan.activity.RegisterMsgActivity;
import com.quaravik.tuan.activity.RegisterPhoneActivity;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;

import static org.junit.Assert.*;

public class RegisterTest extends ServerTestCase {

    @Test
    public void newPhoneRegistersChoosesRoleAndCompletesInfo() throws Exception {
        start(LoginActivity.class, null).findViewById(R.id.textView_register_code).performClick();
        RegisterPhoneActivity reg = start(RegisterPhoneActivity.class, next(RegisterPhoneActivity.class));
        // sendCode types the phone, waits for the success toast and returns the server's code,
        // which is then typed into the code field.
        type(reg, R.id.editText_reg_auth_code, sendCode(reg, R.id.editText_reg_phone, "13900000009"));
        type(reg, R.id.editText_reg_input_pwd, "abc789");
        type(reg, R.id.editText_reg_confirm_pwd, "abc789");
        reg.findViewById(R.id.btn_reg_submit).performClick();
        Intent intent = next(RegChooseRoleActivity.class);
        // Right after registration the account holds the password and store 2; after the factory
        // info below it ends with store 1.
        assertEquals("abc789|2", fields("13900000009", "|", "password", "store"));
        assertFalse(intent.getStringExtra("token").isEmpty());

        RegChooseRoleActivity role = start(RegChooseRoleActivity.class, intent);
        role.findViewById(R.id.btn_factory).performClick();
        // Picking the factory hides the role chooser and shows the agreement, whose first child is
        // a WebView loading reg_jxs.html from the server.
        assertEquals(View.GONE, role.findViewById(R.id.rl_choose_role).getVisibility());
        ViewGroup agreement = (ViewGroup) role.findViewById(R.id.content_agreement);
        assertEquals(server.url() + "reg_jxs.html", ((WebView) agreement.getChildAt(0)).getUrl());
        role.findViewById(R.id.btn_agree).performClick();
        intent = next(CompleteInfoActivity.class);
        // The default of true means the assertion passes only if the extra is present and false.
        assertFalse(intent.getBooleanExtra("isDealers", true));

        CompleteInfoActivity info = start(CompleteInfoActivity.class, intent);
        type(info, R.id.tv00, "小李");
        type(info, R.id.tv01, "示例冰品厂");
        type(info, R.id.tv_name, "李四");
        type(info, R.id.phoneNumber, "13900000009");
        type(info, R.id.tv_introduction, "冰品");
        // All typed fields are filled, yet submitting is refused until a region is picked.
        clickToast(info.findViewById(R.id.submit_info), "请选择省市区信息!");
        info.findViewById(R.id.bigAddressTv).performClick();
        // Rows 2, 1 and 2 of the province, city and area lists, which the next line expects to
        // read 广东省, 深圳市, 南山区.
        pickAddress(2, 1, 2);
        assertEquals("广东省深圳市南山区", text(info.findViewById(R.id.bigAddressTv)));
        info.findViewById(R.id.submit_info).performClick();
        next(LoginActivity.class);
        assertEquals("示例冰品厂|李四|广东省|深圳市|南山区|冰品|1|1", fields("13900000009", "|",
                "company_name", "contact", "province", "city", "area", "intro", "position", "store"));
    }

    @Test
    public void registerRefusesTakenPhoneOrWrongCode() throws Exception {
        RegisterPhoneActivity reg = start(RegisterPhoneActivity.class, null);
        // This is the seed dealer's phone, already registered; a code is still sent for it.
        type(reg, R.id.editText_reg_auth_code, sendCode(reg, R.id.editText_reg_phone, "13800000001"));
        type(reg, R.id.editText_reg_input_pwd, "abc789");
        type(reg, R.id.editText_reg_confirm_pwd, "abc789");
        clickToast(reg.findViewById(R.id.btn_reg_submit), "该手机号已注册");
        // The code was issued for the first phone, so the new number fails the check; no account
        // is made for it, and the seed password stays the same.
        type(reg, R.id.editText_reg_phone, "13900000008");
        clickToast(reg.findViewById(R.id.btn_reg_submit), "验证码错误");
        assertNull(user("13900000008"));
        assertEquals("abc123", user("13800000001").getString("password"));
    }

    @Test
    public void storeTwoAccountSubmitsShopInfoForReview() throws Exception {
        AccountAddActivity add = start(AccountAddActivity.class, null);
        // Signs in as the seed store account, whose userId is 1004, and the next screen receives
        // that id.
        type(add, R.id.text1, "13800000004");
        type(add, R.id.text2, "abc123");
        add.findViewById(R.id.btn).performClick();
        Intent intent = next(RegisterMsgActivity.class);
        assertEquals("1004", intent.getStringExtra("userId"));

        RegisterMsgActivity msg = start(RegisterMsgActivity.class, intent);
        type(msg, R.id.edit00, "钱记冷饮");
        type(msg, R.id.edit01, "钱新店");
        type(msg, R.id.edit02, "13800000004");
        type(msg, R.id.edit03, "中关村1号");
        // Only the address picker fills the region.
        clickToast(msg.findViewById(R.id.submit), "请选择所属省市区");
        msg.findViewById(R.id.tv00).performClick();
        // Rows 0, 0 and 3 give 北京市, 北京市 and 海淀区.
        pickAddress(0, 0, 3);
        clickToast(msg.findViewById(R.id.submit), "提交成功，请等待审核");
        // A successful submit shows the toast and closes the screen; the account is then stored
        // with check_waiting and store 1.
        assertTrue(msg.isFinishing());
        assertEquals("钱记冷饮|钱新店|北京市|北京市|海淀区|中关村1号|check_waiting|1", fields("13800000004", "|",
                "company_name", "contact", "province", "city", "area", "address", "check_status", "store"));
    }
}
