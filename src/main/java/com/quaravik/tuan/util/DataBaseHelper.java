package com.quaravik.tuan.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quaravik.tuan.bean.UserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts this device has logged in with (phone, token, name), for switching accounts.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "accounts.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "user";
    private static final String PHONE = "phone";
    private static final String TOKEN = "token";
    private static final String NAME = "name";

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + PHONE + " TEXT PRIMARY KEY, "
                + TOKEN + " TEXT, " + NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds the account; if its phone is already stored, the row's token and name are replaced
     * when update is true and left as they are otherwise.
     */
    public void addNewIfExcite(String phone, String token, String name, boolean update) {
        if (isExistWithPhone(phone)) {
            if (update) {
                ContentValues values = new ContentValues();
                values.put(TOKEN, token);
                values.put(NAME, name);
                getWritableDatabase().update(TABLE, values, PHONE + " = ?", new String[]{phone});
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(PHONE, phone);
            values.put(TOKEN, token);
            values.put(NAME, name);
            getWritableDatabase().insert(TABLE, null, values);
        }
    }

    /**
     * Writes the account kept in SPManager into the table (added, or its token and name
     * updated); nothing for an empty phone or token.
     */
    public void addNewfromOld(String phone, String token, String name) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(token)) {
            return;
        }
        addNewIfExcite(phone, token, name, true);
    }

    public boolean isExistWithPhone(String phone) {
        if (phone == null) {
            return false;
        }
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{PHONE},
                PHONE + " = ?", new String[]{phone}, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Drops the rows that have no token.
     */
    public void deleteWhereTokenNull() {
        getWritableDatabase().delete(TABLE, TOKEN + " IS NULL OR " + TOKEN + " = ''", null);
    }

    public List<UserModel> getAllUser() {
        List<UserModel> users = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{PHONE, TOKEN, NAME},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                UserModel model = new UserModel();
                model.setPhone(cursor.getString(0));
                model.setToken(cursor.getString(1));
                model.setName(cursor.getString(2));
                users.add(model);
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(String phone) {
        if (phone == null) {
            return 0;
        }
        return getWritableDatabase().delete(TABLE, PHONE + " = ?", new String[]{phone});
    }
}
