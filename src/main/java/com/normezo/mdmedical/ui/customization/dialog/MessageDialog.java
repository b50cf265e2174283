/*
 * Builds alert dialogs from texts, an optional custom view and button callbacks, choosing one of
 * five layouts by which values are set. MessageDialogBuilder collects values in a
 * MessageDialogParams, and build copies them into a new MessageDialog; the listener setters are
 * private, so only the builder sets listeners. onCreateView chooses and fills the layout, onStart
 * applies the cancelable flag and a key listener that swallows the back key, and onResume sets the
 * window width. A button with no listener dismisses the dialog; with a listener, closing is left
 * to that listener. An instance recreated from saved state dismisses itself instead of showing.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normezo.mdmedical.R;

public class MessageDialog extends DialogFragment implements DialogInterface.OnKeyListener{

    private String positiveText = null;

    private String negativeText = null;

    private String neutralText = null;

    private String message = null;

    private String title = null;

    private String linkText = null;

    /**
     * Kept here rather than in DialogFragment, because setCancelable only stores it; onStart
     * applies it to the Dialog.
     */
    private boolean cancelable = true;

    /**
     * Set once the add is committed and cleared in onCreate, it covers the time before the commit
     * runs, when isAdded() is still false.
     */
    private boolean showPending = false;

    private OnButtonClickListener positiveListener = null;

    private OnButtonClickListener negativeListener = null;

    private OnButtonClickListener neutralListener = null;

    private OnButtonClickListener linkListener = null;

    private View customView;
    /**
     * Passed as is to the message view's setGravity; if never set it stays 0, which TextView
     * treats as top and start.
     */
    private int gravity;


    /**
     * Inflates the layout with a title, a message and one neutral button.
     */
    private View createTitleSingleButtonView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.d_single_button_with_title, parent, false);

        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_message)).setText(message);
        ((TextView) view.findViewById(R.id.tv_message)).setGravity(gravity);


        TextView neutralBtn = ((TextView) view.findViewById(R.id.btn_neutral));
        neutralBtn.setText(neutralText);
        // Without a neutralListener the button just dismisses; with one, the listener gets the
        // dialog and the clicked view and must dismiss the dialog itself if it should close.
        neutralBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (neutralListener != null)
                    neutralListener.onClick(MessageDialog.this, v);
                else
                    MessageDialog.this.dismiss();
            }
        });

        return view;
    }

    private View createSingleButtonView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.d_single_button_without_title, parent, false);

        ((TextView) view.findViewById(R.id.tv_message)).setText(message);
        ((TextView) view.findViewById(R.id.tv_message)).setGravity(gravity);
        TextView neutralBtn = ((TextView) view.findViewById(R.id.btn_neutral));
        neutralBtn.setText(neutralText);
        neutralBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (neutralListener != null)
                    neutralListener.onClick(MessageDialog.this, v);
                else
                    MessageDialog.this.dismiss();
            }
        });

        return view;
    }

    /**
     * customView is taken out of any previous parent and then added into the frame.
     * Title and message are not shown in this layout.
     */
    private View createCustomView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.d_single_button_with_custom, parent, false);

        FrameLayout frameLayout =  ((FrameLayout) view.findViewById(R.id.dialog_custom));
        if(customView != null) {
            // addView throws IllegalStateException for a child that still has a parent, which
            // happens when the same view is shown by a second dialog.
            if (customView.getParent() instanceof ViewGroup)
                ((ViewGroup) customView.getParent()).removeView(customView);
            frameLayout.addView(customView);
        }


        TextView neutralBtn = ((TextView) view.findViewById(R.id.btn_neutral));
        neutralBtn.setText(neutralText);
        neutralBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (neutralListener != null)
                    neutralListener.onClick(MessageDialog.this, v);
                else
                    MessageDialog.this.dismiss();
            }
        });

        return view;
    }

    private View createTitleTwoButtonView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.d_two_button_with_title, parent, false);

        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_message)).setText(message);
        ((TextView) view.findViewById(R.id.tv_message)).setGravity(gravity);

        TextView positiveBtn = ((TextView) view.findViewById(R.id.btn_positive));
        TextView negativeBtn = ((TextView) view.findViewById(R.id.btn_negative));
        positiveBtn.setText(positiveText);
        negativeBtn.setText(negativeText);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != positiveListener)
                    positiveListener.onClick(MessageDialog.this, v);
                else
                    MessageDialog.this.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != negativeListener)
                    negativeListener.onClick(MessageDialog.this, v);
                else
                    MessageDialog.this.dismiss();
            }
        });

        return view;
    }

    private View createTwoButtonView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.d_two_button_without_title, parent, false);

        ((TextView) view.findViewById(R.id.tv_message)).setText(message);
        ((TextView) view.findViewById(R.id.tv_message)).setGravity(gravity);

        TextView linkBtn = ((TextView) view.findViewById(R.id.tv_link));
        // A null or empty linkText hides the link; dialogs from build always take this branch
        // because build copies a null linkText.
        if (TextUtils.isEmpty(linkText)) {
            linkBtn.setVisibility(View.GONE);
        }else {
            linkBtn.setText(linkText);
            linkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the buttons, the link does not dismiss the dialog when no listener is
                    // set.
                    if (linkListener != null)
                        linkListener.onClick(MessageDialog.this, v);
                }
            });
        }
        TextView positiveBtn = ((TextView) view.findViewById(R.id.btn_positive));
        TextView negativeBtn = ((TextView) view.findViewById(R.id.btn_negative));
        positiveBtn.setText(positiveText);
        negativeBtn.setText(negativeText);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null)
                    positiveListener.onClick(MessageDialog.this, v);
                else
                    MessageDialog.this.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null)
                    negativeListener.onClick(MessageDialog.this, v);
                else
                    MessageDialog.this.dismiss();
            }
        });

        return view;
    }

    /**
     * These setters only fill fields read in onCreateView, so they count only if called before the
     * view is created.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }


    public void setCustomView(View customView) {
        this.customView = customView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private void setPositiveListener(OnButtonClickListener listener) {
        this.positiveListener = listener;
    }

    private void setNegativeListener(OnButtonClickListener listener) {
        this.negativeListener = listener;
    }

    private void setNeutralListener(OnButtonClickListener listener) {
        this.neutralListener = listener;
    }

    private void setLinkListener(OnButtonClickListener listener) {
        this.linkListener = listener;
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Any exception thrown by the superclass dismiss is printed and swallowed, so dismiss
        // never passes it on.
        try {
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no Dialog, dialog mode is switched off so the superclass does not try to put the
        // view into a missing dialog.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here because the committed add has run by the time onCreate is called.
        showPending = false;
        setStyle(STYLE_NORMAL, R.style.Theme_Common_Dialog_Alert);
        // Saved state means the fragment was recreated, and the texts and listeners, held only in
        // fields, are gone; the dialog leaves dialog mode and removes itself instead of showing
        // empty.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to come before the dialog's content view is set, which happens
        // later in onActivityCreated; touching outside is turned off whatever the cancelable flag
        // says.
        if (getShowsDialog()) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
        }
        // the layout is chosen by which texts have been set
        if (this.positiveText != null && this.negativeText != null && this.title != null && this.message != null) {
            // The tests run in order and the first match wins. For example, neutral text and
            // message with a null title fail the first three tests and give
            // createSingleButtonView. The custom layout is reached only when no earlier test
            // matches, such as with a null message.
            return createTitleTwoButtonView(inflater, container);
        } else if (this.positiveText != null && this.negativeText != null && this.title == null && this.message != null) {
            return createTwoButtonView(inflater, container);
        } else if (this.neutralText != null && this.title != null && this.message != null) {
            return createTitleSingleButtonView(inflater, container);
        } else if (this.neutralText != null && this.title == null && this.message != null) {
            return createSingleButtonView(inflater, container);
        } else if (this.customView != null && this.neutralText != null) {
            return createCustomView(inflater, container);
        }
        // When no test matches, for example with a positive text but no negative or neutral text,
        // the fragment gets no view.
        return null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true for KEYCODE_BACK consumes its down and up events before the Dialog's own
        // handling, so back never cancels the dialog; other keys pass through.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getShowsDialog()) {
            // Set in onResume, after the Dialog's window exists: the width comes from the
            // dialog_min_width dimension and the height wraps the content.
            int width = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_min_width);
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Runs on every start, so the stored flag and the back-key listener are set again each
            // time the dialog becomes visible.
            getDialog().setCancelable(cancelable);
            getDialog().setOnKeyListener(this);
        }

    }

    /**
     * Only stores the flag; DialogFragment's own cancelable state is left unchanged, and onStart
     * applies the value to the Dialog.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // A second show while already added or pending is a no-op. Exceptions from the
            // transaction are printed and dropped.
            if (isAdded() || showPending) return;
            manager.beginTransaction().add(MessageDialog.this, tag).commit();
            showPending = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers values across setter calls. Each build returns a new MessageDialog from the current
     * values, so one builder can make several dialogs that share the same listeners and custom
     * view. The setters return void and cannot be chained.
     */
    public static class MessageDialogBuilder {

        private final MessageDialogParams params = new MessageDialogParams();

        public MessageDialog build() {
            MessageDialog dialog = new MessageDialog();
            dialog.setTitle(params.title);
            dialog.setLinkText(params.linkText);
            dialog.setMessage(params.message);
            dialog.setPositiveText(params.positiveText);
            dialog.setNegativeText(params.negativeText);
            dialog.setNeutralText(params.neutralText);
            dialog.setCancelable(params.cancelable);
            dialog.setPositiveListener(params.positiveListener);
            dialog.setNegativeListener(params.negativeListener);
            dialog.setNeutralListener(params.neutralListener);
            dialog.setLinkListener(params.linkListener);
            dialog.setCustomView(params.customView);
            dialog.setGravity(params.gravity);
            return dialog;
        }

        public void setGravity(int gravity){
            params.gravity = gravity;
        }


        public void setCustomView(View customView){
            params.customView = customView;
        }



        public void setTitle(String title) {
            params.title = title;
        }

        /**
         * Text and listener are stored together; a null listener makes the button just dismiss.
         */
        public void setPositiveButton(String name, OnButtonClickListener listener) {
            params.positiveText = name;
            params.positiveListener = listener;
        }

        public void setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
        }

        public void setMessage(String message) {
            params.message = message;
        }

        public void setNegativeButton(String name, OnButtonClickListener listener) {
            params.negativeText = name;
            params.negativeListener = listener;
        }

        public void setNeutralButton(String name, OnButtonClickListener listener) {
            params.neutralText = name;
            params.neutralListener = listener;
        }

    }

    private static class MessageDialogParams {

        String positiveText = null;

        String negativeText = null;

        String neutralText = null;

        String message = null;

        String title = null;

        String linkText = null;

        int gravity;

        View customView = null;

        /**
         * Defaults to false, so dialogs from the builder are not cancelable unless
         * setCancelable(true) is called, while a MessageDialog made directly starts at true.
         */
        boolean cancelable = false;

        OnButtonClickListener positiveListener = null;

        OnButtonClickListener negativeListener = null;

        OnButtonClickListener neutralListener = null;

        OnButtonClickListener linkListener = null;



    }

    /**
     * Gets the dialog as well as the clicked view, so the callback can dismiss it.
     */
    public interface OnButtonClickListener {
        void onClick(DialogFragment dialog, View view);
    }
}
