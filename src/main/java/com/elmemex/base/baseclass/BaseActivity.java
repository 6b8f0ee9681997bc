/*
 * Base for activities that supply a layout id and an initView step: onCreate inflates the layout,
 * prepares an ImmersionBar handle and a loading dialog, then calls initView, and permission
 * results are forwarded to PermissionUtils.
 */
package com.elmemex.base.baseclass;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elmemex.base.util.permission.PermissionUtils;
import com.elmemex.base.view.LoadingDialog;
import com.gyf.immersionbar.ImmersionBar;

public abstract class BaseActivity extends AppCompatActivity {
    public ImmersionBar mImmersionBar;
    public LoadingDialog loadingDialog;

    public abstract int getLayoutId();

    public abstract void initView();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initView so that views looked up there already exist.
        setContentView(getLayoutId());
        // The handle is only obtained here; nothing is applied to the bars in this class.
        mImmersionBar = ImmersionBar.with(this);
        loadingDialog = new LoadingDialog(this);
        initView();
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void visible(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public void invisible(View... views) {
        setVisibility(View.INVISIBLE, views);
    }

    public void gone(View... views) {
        setVisibility(View.GONE, views);
    }

    /**
     * Package-private so BaseFragment can share it; null entries are skipped and an empty argument
     * list does nothing.
     */
    static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.INSTANCE.onRequestPermissionsResult(this, requestCode);
    }
}
