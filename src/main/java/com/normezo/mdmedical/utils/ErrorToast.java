/*
 * Shows a short toast for an error code, turning the code into text through a pluggable resolver.
 * A null context shows nothing, a null error code shows the generic unknown-error text, and
 * otherwise the resolver supplies the message.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.passport.ErrorCode;

public class ErrorToast {
    public void showError(Context context, ErrorCode errorCode,
                                 ErrorMessageResolver messageResolver) {
        if (context == null) {
            return;
        }
        String message;
        if (errorCode != null) {
            // The resolver must be non-null here, since it is only consulted when an error code is
            // present.
            message = messageResolver.resolveMessage(errorCode
                    .getErrorCode());
        } else {
            message = context.getResources().getString(R.string.unknown_error);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public interface ErrorMessageResolver {
        String resolveMessage(String errorCode);
    }

    public static class ErrorCodeMessageResolver implements ErrorMessageResolver {
        private Context context;

        public ErrorCodeMessageResolver(Context context) {
            this.context = context;
        }

        @Override
        public String resolveMessage(String errorCode) {
            // Only two codes have specific text and every other code falls back to unknown_error;
            // a null code makes the string switch throw NullPointerException.
            switch (errorCode) {
                case "C030003":
                    return context.getString(R.string.auth_fail);
                case "C010000":
                    return context.getResources().getString(R.string.action_cancel);
                default:
                    return context.getResources().getString(R.string.unknown_error);
            }
        }
    }
}
