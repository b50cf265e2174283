/*
 * Fragment base that forwards loading dialogs and toasts to the host activity when it is a
 * BaseActivity, and does nothing when the fragment is detached or hosted elsewhere. checkNetwork
 * reports connectivity and shows a short toast when offline.
 */
package com.normezo.mdmedical.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.utils.NetworkUtils;

public class BaseFragment extends Fragment {
    protected void dismissLoading() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.dismissLoading();
        }
    }

    protected void showToast(int msgTextResource) {
        if (getBaseActivity() != null) {
            getBaseActivity().showToastResId(msgTextResource);
        }
    }

    protected void showLoading(String msg, boolean cancelable) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.showLoading(msg, cancelable);
        }
    }

    public BaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        // Returns null when detached or when the host is not a BaseActivity; the callers in this
        // class all check for that.
        if (activity != null && activity instanceof BaseActivity) {
            return (BaseActivity) activity;
        }
        return null;
    }

    protected boolean checkNetwork() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            return true;
        }
        Toast.makeText(getContext(), getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
        return false;
    }
}
