/*
 * Builder collects a context and an ad list, and the constructor copies the list and attaches a
 * pager adapter that makes one ImageView per ad. Each image's tap runs openAd, which starts
 * WebViewActivity and then dismisses.
 */
package com.quaravik.tuan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.activity.WebViewActivity;
import com.quaravik.tuan.bean.AdInfo;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.SPManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The main page's ads, one image a page. A tap opens the ad's url in WebViewActivity, with the
 * token when the url is on the app's own host; the close button dismisses.
 */
public class AdvertiseDialog extends Dialog {
    private List<AdInfo> adInfos;

    private AdvertiseDialog(Context context, List<AdInfo> adInfos) {
        super(context, R.style.loadingDialog);
        // A copy: the caller refills its list later, which a shown pager must not see.
        this.adInfos = new ArrayList<>(adInfos);
        setContentView(R.layout.dialog_advertise);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new AdPagerAdapter());
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void openAd(AdInfo adInfo) {
        String url = adInfo.getUrl();
        // An ad without a url does nothing on tap and leaves the dialog open.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        // The token goes along only when both host and scheme match OKHttpUtils.getHost(),
        // ignoring case. A url on the same host under another scheme, or one with no host, opens
        // without it.
        Uri target = Uri.parse(url);
        Uri appHost = Uri.parse(OKHttpUtils.getHost());
        if (target.getHost() != null && target.getHost().equalsIgnoreCase(appHost.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(appHost.getScheme())) {
            intent.putExtra("token", SPManager.getInstance(getContext()).getUserToken());
        }
        getContext().startActivity(intent);
        // Dismissing after the start means returning from the web page lands on the screen
        // underneath.
        dismiss();
    }

    private class AdPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Reads the copy, so the page count is fixed for this dialog's life; an empty list
            // gives no pages.
            return adInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity compare
            // suffices.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final AdInfo adInfo = adInfos.get(position);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            AppUtils.imageShow(container.getContext(), adInfo.getImageUrl(), imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAd(adInfo);
                }
            });
            // The pager expects instantiateItem to add the view to the container itself.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added, once the pager lets go of that
            // page.
            container.removeView((View) object);
        }
    }

    public static class Builder {
        private Context context;
        /**
         * Starts empty, so build() without setAdInfos gives a dialog with no pages; setAdInfos
         * needs a non-null list because the constructor copies it.
         */
        private List<AdInfo> adInfos = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdInfos(List<AdInfo> adInfos) {
            this.adInfos = adInfos;
            return this;
        }

        public AdvertiseDialog build() {
            return new AdvertiseDialog(context, adInfos);
        }
    }
}
