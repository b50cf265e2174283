/*
 * Places a layout supplied by a subclass at the bottom of a transparent vertical LinearLayout,
 * shows it as a dialog, and dismisses it when a touch on the wrapper that no child takes is
 * released. The layout resource is fixed by the constructor. onCreate then sets the style,
 * onCreateDialog copies the cancel flags onto the Dialog, and onCreateView builds the wrapper and
 * calls setupContent with it. The cancelable field is shared by setCancelable, onCreateDialog and
 * onTouch, so it applies whether it is set before or after the Dialog exists. Cancel and dismiss
 * events go on to the public listener fields when they are not null.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.normezo.mdmedical.R;

public abstract class BaseBottomDialogAlt extends DialogFragment     implements View.OnTouchListener {

    public DialogInterface.OnDismissListener dismissListener;

    public DialogInterface.OnCancelListener cancelListener;
    private Dialog dialog;
    private View contentView;
    private int screenHeight;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside =  true;
    private int layoutRes = 0;
    private int gravity = Gravity.BOTTOM;

    float dimAmount = 0.0F;

    public BaseBottomDialogAlt(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener){
        dismissListener = listener;
    }

    protected abstract void setupContent(View view);

    @Override
    public void dismiss() {
        // Allowing state loss keeps a dismiss after the activity saved its state from throwing
        // IllegalStateException.
        this.dismissAllowingStateLoss();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        // getView() returns the wrapper built in onCreateView, so the same touch handler is
        // attached once the view exists.
        if(view != null)
            view.setOnTouchListener(this);
    }

    /**
     * Reached when the Dialog is cancelled, for example by the back key; the release handling in
     * onTouch calls dismiss and so reaches only onDismiss.
     */
    public void onCancel(DialogInterface dialog) {
        if(cancelListener != null)
            cancelListener.onCancel(dialog);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The style must be set here, before onCreateDialog creates the Dialog, for it to be used.
        setStyle(STYLE_NORMAL, R.style.BottomDialog);
    }

    public Dialog onCreateDialog(Bundle bundle) {
        // Applying the cached flags here makes a setCancelable made before the Dialog existed take
        // effect.
        dialog = super.onCreateDialog(bundle);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        LinearLayout content = new LinearLayout(context);
        content.setBackgroundColor(Color.TRANSPARENT);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setOnTouchListener(this);
        content.setGravity(gravity);
        // Given a non-null root, inflate attaches the layout to content and returns content
        // itself, so setupContent gets the wrapper and looks up views through it.
        contentView = inflater.inflate(layoutRes, content);
        setupContent(contentView);
        return content;
    }

    public void onDismiss(DialogInterface dialog) {
        // The superclass closes the fragment before the listener is called.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    public boolean onTouch(View view, MotionEvent event) {
        if(view == null)
            return false;
        boolean consume = false;
        // DOWN, MOVE and UP return true and other actions false; consuming DOWN is needed for this
        // view to get the MOVE and UP that follow in the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                consume = true;
                break;
            case MotionEvent.ACTION_UP:
                float translateY = event.getY();
                // releasing a touch closes the dialog when it may be cancelled by touching outside
                if(cancelable && canceledOnTouchOutside)
                    dismiss();
                consume = true;
                break;
            case MotionEvent.ACTION_MOVE:
                consume = true;
                break;

        }
        return consume;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // The field is set before the superclass call and is what onCreateDialog and onTouch read;
        // with false a released touch no longer dismisses, while canceledOnTouchOutside stays true
        // and is only reapplied.
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
        // before onCreateDialog the flag is applied when the dialog gets created
        if (dialog != null) {
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // An IllegalStateException from the show commit, for example after state was saved, is
        // caught and ignored, and the dialog is then not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
        }
    }

}
