/*
 * Tests the dealer's account settings: the summary page, its shop, contact and shipping-address
 * editors, avatar upload and logout. Each test signs in as the dealer first. It then drives the
 * real screens and checks results in three places: the dealer's record on the test server, the
 * local preferences and the local database. Intents opened by clicks are read back through
 * extras(), which joins their values into one string so that several extras can be checked with a
 * single assertion.
 */
package com.quaravik.tuan;

import android.content.Intent;

import com.quaravik.tuan.activity.AddressActivity;
import com.quaravik.tuan.activity.ContactNameActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.activity.PersonInfoActivity;
import com.quaravik.tuan.activity.PersonInfoEditActivity;
import com.quaravik.tuan.activity.PushSetttingActivity;
import com.quaravik.tuan.util.DataBaseHelper;
import com.quaravik.tuan.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AccountTestSupport {

    @Before
    public void startAsDealer() {
        signInDealer();
    }

    /**
     * Appends each key's value with no separator. For example, "edit" 1 and "name" 杭州示例冷饮商行 give
     * "1杭州示例冷饮商行". A missing key appends "null", and the intent must carry extras or getExtras()
     * fails.
     */
    private static String extras(Intent intent, String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            out.append(intent.getExtras().get(key));
        }
        return out.toString();
    }

    @Test
    public void settingsShowTheAccountAndOpenItsEditors() throws Exception {
        PersonInfoActivity settings = start(PersonInfoActivity.class, null);
        // The page fills in after the server answers, so the test waits for the shop name before
        // reading any other field.
        waitText(settings.findViewById(R.id.tv00), "杭州示例冷饮商行");
        assertEquals("王经销 13800000001 浙江省杭州市西湖区文三路100号 已开启", text(settings.findViewById(R.id.tv_name)) + " "
                + text(settings.findViewById(R.id.phoneNumber)) + " " + text(settings.findViewById(R.id.tv01)) + " "
                + text(settings.findViewById(R.id.tv02)));
        settings.findViewById(R.id.tv00).performClick();
        // Clicking the shop name opens the editor in mode 1 with the current name.
        assertEquals("1杭州示例冷饮商行", extras(next(PersonInfoEditActivity.class), "edit", "name"));
        settings.findViewById(R.id.tv01).performClick();
        // Clicking the address opens mode 2. Province, city and area are joined with no gaps here,
        // so 浙江省, 杭州市 and 西湖区 run together.
        assertEquals("2浙江省杭州市西湖区文三路100号",
                extras(next(PersonInfoEditActivity.class), "edit", "province", "city", "area", "address"));
        settings.findViewById(R.id.tv_name).performClick();
        assertEquals("王经销", extras(next(ContactNameActivity.class), "contactName"));
        settings.findViewById(R.id.view4).performClick();
        // The address entry is checked only for the screen it opens, not for extras.
        next(AddressActivity.class);
        settings.findViewById(R.id.view5).performClick();
        // The push settings receive the switch values activity 1, order 1 and coupon 0, joined as
        // "110".
        assertEquals("110", extras(next(PushSetttingActivity.class), "activity", "order", "coupon"));
    }

    @Test
    public void shopEditorChecksAndSavesNameAndAddress() throws Exception {
        PersonInfoEditActivity edit = start(PersonInfoEditActivity.class,
                new Intent().putExtra("edit", 1).putExtra("name", ""));
        // An empty name is refused with a toast before any request is sent.
        clickToast(edit.findViewById(R.id.submit), "请输入终端名称");
        type(edit, R.id.edit00, "新冷饮商行");
        clickToast(edit.findViewById(R.id.submit), "信息更新成功");
        assertEquals("新冷饮商行", fields(DEALER, " ", "company_name"));
        // Besides the server, the first stored user in the local database takes the new name.
        assertEquals("新冷饮商行", new DataBaseHelper(app).getAllUser().get(0).getName());

        edit = start(PersonInfoEditActivity.class, new Intent().putExtra("edit", 2));
        type(edit, R.id.edit01, "长安街1号");
        // A street without a chosen region is refused.
        clickToast(edit.findViewById(R.id.submit), "请选择所属省市区");
        edit.findViewById(R.id.view1).performClick();
        // The picker choice shown here ends on 北京市 西城区, as the next assertion reads.
        pickAddress(-1, -1, 1);
        assertEquals("北京市西城区", text(edit.findViewById(R.id.tv00)));
        clickToast(edit.findViewById(R.id.submit), "信息更新成功");
        // Province and city are stored separately, so the municipality appears twice.
        assertEquals("北京市 北京市 西城区 长安街1号", fields(DEALER, " ", "province", "city", "area", "address"));
        // Started without an "edit" extra, the editor finishes at once.
        assertTrue(start(PersonInfoEditActivity.class, null).isFinishing());
    }

    @Test
    public void contactAndShippingAddressAreSaved() throws Exception {
        ContactNameActivity contact = start(ContactNameActivity.class, new Intent().putExtra("contactName", "王经销"));
        // A name of only white space counts as empty.
        type(contact, R.id.edit00, " ");
        clickToast(contact.findViewById(R.id.submit), "请输入联系人姓名");
        type(contact, R.id.edit00, "王二");
        clickToast(contact.findViewById(R.id.submit), "信息更新成功");
        // The new name goes both to the server record and to the locally kept user name.
        assertEquals("王二 王二", fields(DEALER, " ", "name") + " " + SPManager.getInstance(app).getUserName());

        AddressActivity address = start(AddressActivity.class, null);
        // The shipping form is prefilled with the dealer's region.
        waitText(address.findViewById(R.id.tv00), "浙江省杭州市西湖区");
        type(address, R.id.edit01, "1390000");
        // Seven digits fail the mobile number check.
        clickToast(address.findViewById(R.id.submit), "请输入正确的手机号码");
        type(address, R.id.edit01, "13900000000");
        address.findViewById(R.id.tv00).performClick();
        pickAddress(-1, -1, 0);
        assertEquals("浙江省杭州市上城区", text(address.findViewById(R.id.tv00)));
        clickToast(address.findViewById(R.id.submit), "地址保存成功");
        String saved = fields(DEALER, " ", "ship_address");
        // The saved shipping address is quoted text holding the contact name (unchanged from 王经销),
        // the new phone number and the newly picked area 上城区.
        assertTrue(saved, saved.contains("\"王经销\"") && saved.contains("13900000000") && saved.contains("上城区"));
        // The local copy of the address has the same length as the server copy.
        assertEquals(saved.length(), SPManager.getInstance(app).getAddressInfo().length());
    }

    @Test
    public void avatarUploadAndLogout() throws Exception {
        PersonInfoActivity settings = start(PersonInfoActivity.class, null);
        pickPicture(settings, R.id.head_view);
        // The upload ends with the server storing a path under files/up as the avatar.
        assertTrue(fields(DEALER, " ", "head_img_url").startsWith("files/up"));
        confirmExit(settings);
        next(LoginActivity.class);
        assertTrue(settings.isFinishing());
        // Logout clears the token to null and the user name to the empty string.
        assertNull(SPManager.getInstance(app).getUserToken());
        assertEquals("", SPManager.getInstance(app).getUserName());
    }

    @Test
    public void cameraShotOutlivesTheRebuiltPage() throws Exception {
        // The camera result arrives after the page is rebuilt, and the upload finishes
        // asynchronously, so the stored path is polled for.
        takePhotoAcrossRebuild(Robolectric.buildActivity(PersonInfoActivity.class).setup(), R.id.head_view);
        waitFor(() -> fields(DEALER, " ", "head_img_url").startsWith("files/up"));
    }
}
