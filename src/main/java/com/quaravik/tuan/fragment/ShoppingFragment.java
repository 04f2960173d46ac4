package com.quaravik.tuan.fragment;

/**
 * 购物车 tab: the app's H5 page "<host>app/index.html#/cart?token=<token>".
 */
public class ShoppingFragment extends FristPageFragment {

    @Override
    protected String getPage() {
        return "cart";
    }
}
