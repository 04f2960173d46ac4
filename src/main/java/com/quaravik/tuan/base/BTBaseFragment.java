package com.quaravik.tuan.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the fragments: inflates getRootViewLayout(), then onCreatedData() fills it.
 */
public abstract class BTBaseFragment extends Fragment {

    private View rootView;

    protected abstract int getRootViewLayout();

    protected abstract void onCreatedData(Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getRootViewLayout(), container, false);
        onCreatedData(savedInstanceState);
        return rootView;
    }

    /**
     * A view of this fragment's layout; null before the layout is inflated.
     */
    public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }
}
