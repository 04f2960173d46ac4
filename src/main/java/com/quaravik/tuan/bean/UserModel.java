/*
 * Holds the phone, name and token of one stored account; AccountManageAdapter shows the name and
 * phone and marks the current row by comparing phones, so the phone is the match key there.
 */
package com.quaravik.tuan.bean;

/**
 * An account stored by DataBaseHelper.
 */
public class UserModel {

    private String phone;
    private String name;
    private String token;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
