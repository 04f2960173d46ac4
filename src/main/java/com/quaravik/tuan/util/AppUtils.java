package com.quaravik.tuan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quaravik.tuan.listener.WxRespListener;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.umeng.message.PushAgent;

/**
 * App-wide helpers: input checks, version info, push token, image loading and settings pages.
 */
public class AppUtils {

    /**
     * Set when the server reports a version newer than the installed one.
     */
    public static boolean newVersion = false;

    /**
     * Receives WeChat's sign-in answer from WXEntryActivity.
     */
    public static WxRespListener mWxRespListener;

    /**
     * 6 to 16 characters, letters and digits only, with at least one of each.
     */
    public static boolean checkPass(String pass) {
        if (pass == null) {
            return false;
        }
        return pass.matches("^(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]{6,16}$");
    }

    /**
     * 11 digits: 1, then 3 to 9, then nine more digits.
     */
    public static boolean isValidMobileInChina(String mobile) {
        if (mobile == null) {
            return false;
        }
        return mobile.matches("^1[3-9]\\d{9}$");
    }

    /**
     * -1 when the package information can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * "" when the package information can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The device token that push registration gave this device.
     */
    public static String getPhoneToken(Context context) {
        return PushAgent.getInstance(context).getRegistrationId();
    }

    /**
     * The goods page under the chosen server, e.g. "<host>app/index.html#/goodsdetail?id=12&type=0&token=abc".
     */
    public static String goodsDetailUrl(String goodsId, String type, String token) {
        return String.format("%sapp/index.html#/goodsdetail?id=%s&type=%s&token=%s",
                OKHttpUtils.getHost(), goodsId, type, token);
    }

    public static void imageShow(Context context, String url, ImageView imageView) {
        imageShow(context, url, imageView, false);
    }

    /**
     * fit true scales the image to the view's size; false loads it whole, so the view's own scale
     * type places it.
     */
    public static void imageShow(Context context, String url, ImageView imageView, boolean fit) {
        RequestCreator creator = Picasso.with(context).load(TextUtils.isEmpty(url) ? null : url);
        if (fit) {
            creator.fit().centerInside();
        }
        creator.into(imageView);
    }

    /**
     * Circle crop; the placeholder shows while loading and when the image fails or the url is
     * empty.
     */
    public static void imageShowRound(Context context, String url, int placeholder, ImageView imageView) {
        Picasso.with(context)
                .load(TextUtils.isEmpty(url) ? null : url)
                .placeholder(placeholder)
                .error(placeholder)
                .transform(new CircleTransform())
                .into(imageView);
    }

    private static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
            if (squared != source) {
                source.recycle();
            }
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            squared.recycle();
            return result;
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    /**
     * File path of an image picked from the gallery; null when it can't be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the system's notification settings for this app.
     */
    public static void toNotiPage(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }
}
