package com.quaravik.tuan.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a screen that shows one of several fragments in a container: each fragment class is
 * made once, tagged by its class name, and shown while the others are hidden.
 */
public class MyBaseFragmentActivity extends BTBase2Activity {

    private int containerId;
    private final Map<String, Fragment> fragments = new HashMap<>();
    private Fragment lastFragment;

    public void setFragmentConrainerId(int containerId) {
        this.containerId = containerId;
    }

    /**
     * Shows the one instance of fragmentClass (made with args the first time), hides the others
     * and calls onFragmentPagerChange with the class name.
     */
    public void swtichFragment(Class<?> fragmentClass, Bundle args) {
        String tag = fragmentClass.getName();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fragments.get(tag);
        if (fragment == null) {
            fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = Fragment.instantiate(this, tag, args);
                ft.add(containerId, fragment, tag);
            }
            fragments.put(tag, fragment);
        }
        for (Fragment other : fm.getFragments()) {
            if (other != fragment) {
                ft.hide(other);
            }
        }
        for (Fragment other : fragments.values()) {
            if (other != fragment) {
                ft.hide(other);
            }
        }
        ft.show(fragment);
        ft.commitAllowingStateLoss();
        lastFragment = fragment;
        onFragmentPagerChange(tag);
    }

    /**
     * The fragment showing now, or null before the first switch.
     */
    public Fragment getLastFragment() {
        return lastFragment;
    }

    /**
     * Called after every switch with the class name of the fragment now showing.
     */
    public void onFragmentPagerChange(String className) {
    }

    protected void showAlertDialog(String msg, String cancel, String ok, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage(msg);
        builder.setPositiveButton(ok, listener);
        builder.setNegativeButton(cancel, null);
        builder.show();
    }
}
