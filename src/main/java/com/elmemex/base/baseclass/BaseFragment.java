/*
 * Base for fragments that supply a layout id: it keeps the host activity and a loading dialog from
 * onAttach, inflates the layout, and runs the optional initView hook once the view exists.
 */
package com.elmemex.base.baseclass;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elmemex.base.view.LoadingDialog;

public abstract class BaseFragment extends Fragment {
    public Activity mActivity;
    public LoadingDialog loadingDialog;

    public abstract int getLayoutId();

    public void initView() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        mActivity = (Activity) context;
        loadingDialog = new LoadingDialog(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    public void visible(View... views) {
        BaseActivity.setVisibility(View.VISIBLE, views);
    }

    public void invisible(View... views) {
        BaseActivity.setVisibility(View.INVISIBLE, views);
    }

    public void gone(View... views) {
        BaseActivity.setVisibility(View.GONE, views);
    }
}
