/*
 * Plain mutable holder of one profile: each of the ten string fields has a getter and a setter,
 * and nothing here checks or links them.
 */
package com.quaravik.tuan.bean;

/**
 * The profile that CompleteInfoActivity edits.
 */
public class UserInfo {

    /**
     * Every field starts null and getters return whatever was last set, so readers must allow null
     * for any field never filled.
     */
    private String name;
    /**
     * The accessors keep the underscore form, as getCompany_name and setCompany_name.
     */
    private String company_name;
    private String contact;
    private String phone;
    private String intro;
    /**
     * Province, city and area are stored separately, and nothing here makes sure they belong
     * together.
     */
    private String province;
    private String city;
    private String area;
    /**
     * Both image fields hold strings only; loading the images is left to whoever reads them.
     */
    private String headImgUrl;
    private String licenseImgUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getLicenseImgUrl() {
        return licenseImgUrl;
    }

    public void setLicenseImgUrl(String licenseImgUrl) {
        this.licenseImgUrl = licenseImgUrl;
    }
}
