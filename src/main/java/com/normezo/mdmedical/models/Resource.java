package com.normezo.mdmedical.models;

import android.app.Activity;

/**
 * A value loaded for the screens, with its state: loading (with the data known so far), success
 * or error (with a message).
 */
public class Resource<T> {
    public final Status status;
    public final T data;
    public final String message;

    private Resource(Status status, T data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    public static <T> Resource<T> error(String msg, T data) {
        return new Resource<>(Status.ERROR, data, msg);
    }

    public static <T> Resource<T> error() {
        return error(null, null);
    }

    public static <T> Resource<T> loading(T data) {
        return new Resource<>(Status.LOADING, data, null);
    }

    public enum Status {
        SUCCESS, ERROR, LOADING
    }

    /**
     * Hands a Resource to onResSuccess or onResFail, and shows the screen's loading dialog while
     * it loads and dismisses it afterwards, each unless turned off. The dialog is the screen's own
     * (its public showLoading(String) and dismissLoading(), looked up by name, so that this data
     * class needs no screen class).
     */
    public static class ResourceBaseHandler<T> {

        public void handle(Activity activity, Resource<T> resource) {
            if (resource == null) {
                return;
            }
            switch (resource.status) {
                case LOADING:
                    if (enableLoading()) {
                        call(activity, "showLoading", (String) null);
                    }
                    break;
                case SUCCESS:
                    if (enableDismissLoading()) {
                        call(activity, "dismissLoading");
                    }
                    onResSuccess(resource.data);
                    break;
                case ERROR:
                    if (enableDismissLoading()) {
                        call(activity, "dismissLoading");
                    }
                    onResFail(resource.message);
                    break;
            }
        }

        protected void onResSuccess(T data) {
        }

        protected void onResFail(String msg) {
        }

        protected boolean enableLoading() {
            return true;
        }

        protected boolean enableDismissLoading() {
            return true;
        }

        private static void call(Activity activity, String method, String... args) {
            try {
                if (args.length == 0) {
                    activity.getClass().getMethod(method).invoke(activity);
                } else {
                    activity.getClass().getMethod(method, String.class).invoke(activity, (Object) args[0]);
                }
            } catch (ReflectiveOperationException e) {
                // a screen without a loading dialog
            }
        }
    }
}
