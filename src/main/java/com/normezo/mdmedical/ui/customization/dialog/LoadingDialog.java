/*
 * Shows a frameless loading dialog 128 dp wide with a progress bar and an optional message.
 * newInstance stores the message in the arguments, onCreate reads it back, onCreateView caches the
 * two views, and onResume writes the text into the message view. show adds the fragment itself and
 * runs the transaction at once, so a second show while it is added does nothing.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.utils.DensityUtil;

public class LoadingDialog extends DialogFragment{

    public static final String TAG = "c";

    private ProgressBar progressBar;

    private TextView   messageView;

    private String message;

    /**
     * The message goes into the arguments bundle rather than a field, so it is still there when
     * the fragment is recreated.
     */
    public static LoadingDialog newInstance(String message){
        Bundle bundle = new Bundle();
        bundle.putString("msg", message);
        LoadingDialog dialog = new LoadingDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no Dialog, showsDialog is turned off so the superclass does not try to use the view
        // as the content of a dialog that does not exist.
        if (getDialog() == null){
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Common_Dialog_CircleLoading);
        Bundle bundle = getArguments();
        if(bundle != null)
            message = bundle.getString("msg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.icon_progress);
        messageView = (TextView)view.findViewById(R.id.tv_msg);
        return view;
    }

    @Override
    public void onResume() {
        // A null message, as when the arguments hold no "msg", shows as empty text.
        messageView.setText(message);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            FragmentActivity activity = getActivity();
            if (activity != null){
                WindowManager manager = activity.getWindowManager();
                if (manager != null){
                    manager.getDefaultDisplay().getMetrics(metrics);
                    // The width is 128 dp turned into pixels by DensityUtil.dp2px, and the height
                    // wraps the content.
                    Window window = dialog.getWindow();
                    if (window != null)
                        window.setLayout(DensityUtil.dp2px(getContext(), 128f), WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
            // Cancelling by back and by touching outside both follow the fragment's own cancelable
            // flag.
            dialog.setCancelable(isCancelable());
            dialog.setCanceledOnTouchOutside(isCancelable());
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            if (isAdded())return;
            // executePendingTransactions makes the add happen now, so isAdded() is already true
            // for a show that follows straight away; any exception, such as a commit after state
            // was saved, is printed and dropped.
            manager.beginTransaction().add(LoadingDialog.this, tag).commit();
            manager.executePendingTransactions();
        }  catch (Exception e){
            e.printStackTrace();
        }
    }


}
