package com.quaravik.tuan;

import com.quaravik.tuan.bean.UserModel;
import com.quaravik.tuan.util.DataBaseHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The stored accounts behind account switching. */
public class AccountStoreTest extends AccountTestSupport {

    private String rows(DataBaseHelper db) {
        StringBuilder all = new StringBuilder();
        for (UserModel user : db.getAllUser()) {
            all.append(user.getPhone()).append(':').append(user.getToken()).append(':').append(user.getName()).append(' ');
        }
        return all.toString().trim();
    }

    @Test
    public void upsertsReplaceOnlyWhenAsked() {
        DataBaseHelper db = new DataBaseHelper(app);
        db.addNewIfExcite("13800000001", "t1", "甲", true);
        db.addNewIfExcite("13800000001", "t2", "乙", false);
        assertEquals("13800000001:t1:甲", rows(db));
        db.addNewIfExcite("13800000001", "t2", "乙", true);
        assertEquals("13800000001:t2:乙", rows(db));
        db.addNewfromOld("", "t3", "丙");
        db.addNewfromOld("13800000002", "", "丙");
        db.addNewfromOld(null, null, "丙");
        assertEquals("13800000001:t2:乙", rows(db));
        db.addNewfromOld("13800000002", "t3", "丙");
        db.addNewfromOld("13800000001", "t4", "丁");
        assertEquals("13800000001:t4:丁 13800000002:t3:丙", rows(db));
    }

    @Test
    public void deletesDropTokenlessRowsAndNamedPhones() {
        DataBaseHelper db = new DataBaseHelper(app);
        db.addNewIfExcite("13800000001", null, "甲", false);
        db.addNewIfExcite("13800000002", "", "乙", false);
        db.addNewIfExcite("13800000003", "t3", "丙", false);
        db.deleteWhereTokenNull();
        assertEquals("13800000003:t3:丙", rows(db));
        assertEquals(0, db.delete("13800000009"));
        assertEquals(0, db.delete(null));
        assertEquals(1, db.delete("13800000003"));
        assertEquals("", rows(db));
    }
}
