package com.quaravik.tuan.fragment;

/**
 * 分类 tab: the app's H5 page "<host>app/index.html#/category?token=<token>".
 */
public class TuanGouPageFragment extends FristPageFragment {

    @Override
    protected String getPage() {
        return "category";
    }
}
