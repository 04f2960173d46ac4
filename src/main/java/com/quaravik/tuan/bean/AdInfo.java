/*
 * Mutable holder read by AdvertiseDialog: imageUrl fills a pager page, and url is what a tap
 * opens.
 */
package com.quaravik.tuan.bean;

/**
 * One main page ad: its name, type, brand, image and the url a tap opens.
 */
public class AdInfo {

    private String name;
    /**
     * Both int fields read 0 until their setters run.
     */
    private int type;
    private int brandId;
    private String imageUrl;
    /**
     * When empty or null, AdvertiseDialog ignores the tap and stays open.
     */
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
