package com.normezo.mdmedical.ui.customization.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Static toast helpers. Every public path ends in showResource or showText, which return silently
 * on a null context; showText also skips empty text.
 */
public class ToastUtils extends Toast {


    /**
     * 直接显示文字 By ResId + Length
     *
     * @param context 上下文
     * @param resId   resID
     */
    public static void showLongResource(Context context, int resId) {
        showLongResourceId(context, resId);
    }

    /**
     * 直接显示文字 By ResId + Length
     *
     * @param context 上下文
     * @param resId   resID
     */
    public static void showResource(Context context, int resId,
                                    int duration) {
        if (context == null) {
            return;
        }
        // getString throws Resources.NotFoundException for an unknown id.
        String text = context.getResources().getString(resId);
        createToast(context, text, duration).show();
    }

    /**
     * 直接显示文字 By Text
     *
     * @param context     上下文
     * @param text        显示的文字
     */
    public static void showLongText(Context context, String text) {
            showLongMessage(context, text);
    }

    /**
     * 直接显示文字 By Text
     *
     * @param context     上下文
     * @param text        显示的文字
     * @param duration    显示时长
     */
    public static void showText(Context context, String text,
                                int duration) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        createToast(context, text, duration).show();
    }

    //************* 下面为内部使用的接口 *************
    /**
     * 创建Toast
     *
     * @param context     上下文
     * @param text        显示的文字
     * @param duration    显示时长
     */
    private static Toast createToast(Context context, String text,
                                     int duration) {
        Toast toast = makeToast(context, text, duration, Gravity.LEFT);
        return toast;
    }

    /**
     * 创建Toast
     *
     * @param context     上下文
     * @param text        显示的文字
     * @param duration    duration
     */
    private static Toast makeToast(Context context, String text,
                                   int duration, int gravity) {
        if (context == null) {
            // showResource and showText check context before calling in, so this null return never
            // reaches show() from them.
            return null;
        }
        Toast toast = Toast.makeText(context, text, duration);

        return toast;
    }

    /**
     * 直接显示文字 By ResId + Length Long
     *
     * @param context 上下文
     * @param resId   resID
     */
    public static void showLongResourceId(Context context, int resId) {
        showResource(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * 直接显示文字 By Text Long
     *
     * @param context     上下文
     * @param string     显示的文字
     */
    public static void showLongMessage(Context context, String string) {
        showText(context, string, Toast.LENGTH_LONG);
    }

    /**
     * 直接显示文字 By ResId + Length Short
     *
     * @param context 上下文
     * @param resId   resID
     */
    public static void showShortResource(Context context, int resId) {
        showResource(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Prevent initialization
     */
    protected ToastUtils() {
        super(null);
    }

}
