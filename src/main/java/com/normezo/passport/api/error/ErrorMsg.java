/*
 * Turns HTTP error statuses from the passport endpoints into readable messages, with one mapper
 * for each operation. A status a mapper does not list falls back to a generic "System failure"
 * text. Sign-up errors also read a business code from the JSON body of the response, and a
 * non-empty message from the server is preferred over the local text. mapErrMsg4ServerError
 * unwraps a Volley ServerError, even when it is wrapped in an ExecutionException, and builds an
 * ErrorCode from its status and, for 400, its business code.
 */
package com.normezo.passport.api.error;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.net.WebAPI;

import java.util.concurrent.ExecutionException;

public class ErrorMsg {

    /**
     * For example, 401 gives the invalid-token text, and 404 falls to the default.
     */
    public static String mapErrMsg4RefreshRsp(int status) {
        String errMsg;
        switch (status) {
            case 401:
                errMsg = "invalid party/secret or invalid/expired Refresh Token";
                break;
            case 500:
                errMsg = "Internal Server Error";
                break;
            default:
                errMsg = "System failure";
                break;
        }
        return errMsg;
    }

    /**
     * Only 400, 401, 413, 429 and 500 have their own text.
     */
    public static String mapErrMsg4SigninRsp(int status) {
        String errMsg;
        switch (status) {
            case 400:
                errMsg = "Wrong party";
                break;
            case 401:
                errMsg = "Wrong Email address";
                break;
            case 413:
                errMsg = "Payload Too Large";
                break;
            case 429:
                errMsg = "Too Many Requests";
                break;
            case 500:
                errMsg = "Internal Server Error";
                break;
            default:
                errMsg = "System failure";

        }
        return errMsg;
    }

    public static String mapErrMsg4UserInfoRsp(int status) {
        String errMsg;
        switch (status) {
            case 401:
                errMsg = "invalid party/secret or invalid/expired Access Token";
                break;
            case 500:
                errMsg = "Internal Server Error";
                break;
            default:
                errMsg = "System failure";
                break;
        }
        return errMsg;
    }

    public static String mapErrMsg4CaptchaRsp(int status) {
        String errMsg;
        switch (status) {
            case 400:
                errMsg = "Parameter error";
                break;
            case 429:
                errMsg = "Too Many Requests";
                break;
            case 500:
                errMsg = "Internal Server Error";
                break;
            default:
                errMsg = "System failure";
        }
        return errMsg;
    }

    public static String mapErrMsg4ChangeRsp(int status) {
        String errMsg;
        switch (status) {
            case 400:
                // A 400 here covers several causes at once, since only the status is examined and
                // no body code is read.
                errMsg = "Bad Request of new Email address / phone # confirmed already or same as old, or missing/wrong phone security code for new phone";
                break;
            case 401:
                errMsg = "wrong old Email address / phone # / password, or missing/wrong Oauth id \"sub\" if unconfirmed multiple registrations)";
                break;
            case 429:
                // The text points the caller to the response headers when a captcha is needed.
                errMsg = "Too Many attempts, see Content-Type/Content-Language for captcha; or too many passwords";
                break;
            case 413:
                errMsg = "Payload Too Large";
                break;
            case 451:
                errMsg = "new Email address / phone # complained / permanently bounced before";
                break;
            case 500:
                errMsg = "Internal Server Error such as storage or remote regions";
                break;
            default:
                errMsg = "System failure";

        }
        return errMsg;
    }

    public static String mapErrMsg4ChangePasswordRsp(int status) {
        String errMsg;
        switch (status) {
            case 400:
                errMsg = "Invalid new password";
                break;
            case 401:
                errMsg = "Wrong old password";
                break;
            case 429:
                errMsg = "Too Many attempts";
                break;
            case 413:
                errMsg = "Payload Too Large";
                break;
            case 500:
                errMsg = "Internal Server Error";
                break;
            default:
                errMsg = "System failure";
        }
        return errMsg;
    }

    public static String mapErrMsg4ResetPasswordRsp(int status) {
        String errMsg;
        switch (status) {
            case 400:
                errMsg = "Invalid new password";
                break;
            case 401:
                errMsg = "Wrong email address or phone #";
                break;
            case 429:
                errMsg = "Too Many attempts";
                break;
            case 413:
                errMsg = "Payload Too Large";
                break;
            case 500:
                errMsg = "Internal Server Error";
                break;
            default:
                errMsg = "System failure";
        }
        return errMsg;
    }

    /**
     * This mapper is the only one that gives 404 its own text together with 451.
     */
    public static String mapErrMsg4ResendConfirmationRsp(int status) {
        String errMsg;
        switch (status) {
            case 400:
                errMsg = "Confirmed already";
                break;
            case 401:
                errMsg = "Invalid Access Token";
                break;
            case 404:
                errMsg = "Wrong Email address / phone # or missing/wrong Oauth id \"sub\" for multiple registrations";
                break;
            case 429:
                errMsg = "Too Many Requests";
                break;
            case 451:
                errMsg = "Complained / permanently bounced before";
                break;
            case 500:
                errMsg = "Internal Server Error such as storage or remote regions";
                break;
            default:
                errMsg = "System failure";
        }
        return errMsg;

    }

    public static String mapErrMsg4ForgotPasswordRsp(int status) {
        String errMsg;
        switch (status) {
            case 404:
                errMsg = "Not Found Email address / phone #, or missing/wrong Oauth id \"sub\" if unconfirmed multiple registrations";
                break;
            case 429:
                errMsg = "Too Many Requests";
                break;
            case 451:
                errMsg = "Complained / permanently bounced before";
                break;
            case 500:
                errMsg = "Internal Server Error";
                break;
            default:
                errMsg = "System failure";
        }
        return errMsg;
    }

    /**
     * Parsing failures are logged and ignored, so a body that is empty, not JSON, or in a
     * different shape still gives a message from the status alone.
     */
    public static String mapErrMsg4SignupRsp(NetworkResponse errRsp) {
        String errMsgFromRsp;
        ErrorCode errorCode = null;
        try {
            // The body bytes are decoded with the charset named in the response headers before
            // Gson reads them.
            String bodyJson = new String(errRsp.data, HttpHeaderParser.parseCharset(errRsp.headers));
            errorCode = new Gson().fromJson(bodyJson, ErrorCode.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unparsable body counts as business code 0, which matches none of the 400
        // sub-cases.
        int bizCode = (errorCode != null ? errorCode.getCode() : 0);
        // A non-empty message from the server wins. For example, a parsed ErrorCode with code 4
        // and an empty message, under status 400, gives the security-code text instead.
        if (errorCode != null && !TextUtils.isEmpty(errorCode.getErrorMsg())) {
            errMsgFromRsp = errorCode.getErrorMsg();
        } else {
            errMsgFromRsp = mapErrMsg4SignupRsp(errRsp.statusCode, bizCode);
        }
        return errMsgFromRsp;
    }

    /**
     * The business code only matters under status 400: for example 400 with biz 2 gives "Invalid
     * password", 400 with biz 0 gives "Bad Request.", and 429 ignores biz.
     */
    public static String mapErrMsg4SignupRsp(int status, int biz) {
        String errMsg;
        switch (status) {
            case 400:
                switch (biz) {
                    case 1:
                        errMsg = "Email address or phone is existed.";
                        break;

                    case 2:
                        errMsg = "Invalid password";
                        break;

                    case 3:
                        errMsg = "Invalid name including blank";
                        break;

                    case 4:
                        errMsg = "Missing/invalid/expired security code for phone # registration.";
                        break;

                    case 5:
                        errMsg = "Invalid region.";
                        break;

                    case 6:
                        errMsg = "Email address / phone # bounced / permanently complained before";
                        break;

                    default:
                        errMsg = "Bad Request.";
                        break;
                }
                break;
            case 413:
                errMsg = "Payload Too Large";
                break;
            case 429:
                errMsg = "Too Many Requests";
                break;
            case 500:
                errMsg = "Internal Server Error";
                break;
            default:
                // Unlike the other mappers, this default text starts with a lowercase letter.
                errMsg = "system failure";
        }
        return errMsg;
    }

    /**
     * Only a ServerError directly or as the cause of an ExecutionException is looked into; any
     * other exception goes to WebAPI.getError.
     */
    public static ErrorCode mapErrMsg4ServerError(Exception e) {
        ServerError volleyError = null;
        if (e instanceof ExecutionException) {
            Throwable throwable = ((ExecutionException) e).getCause();
            if (throwable instanceof ServerError) {
                volleyError = (ServerError) throwable;
            }
        } else if (e instanceof ServerError) {
            volleyError = (ServerError) e;
        }
        String errMsg;
        NetworkResponse networkResponse;
        // The assignment inside the condition captures networkResponse so the else branch can use
        // it; a ServerError with no response is handled like any other exception.
        if (volleyError == null || (networkResponse = volleyError.networkResponse) == null) {
            errMsg = WebAPI.getError(e);
        } else {
            int statusCode = networkResponse.statusCode;
            // Any status is first reduced to its number as text: for example 401 gives "401".
            errMsg = String.valueOf(statusCode);
            if (statusCode == 400) {//coded error
                ErrorCode error = null;
                try {
                    String bodyJson = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                    error = new Gson().fromJson(bodyJson, ErrorCode.class);
                } catch (Exception mE) {
                    mE.printStackTrace();
                }
                int bizCode = (error != null ? error.getCode() : 0);
                // A positive business code turns the message into "status:code", for example
                // "400:3", and that value is returned through the constructor rather than builder.
                // A 400 with no usable code returns just "400".
                if (bizCode > 0) {
                    errMsg = statusCode + ":" + bizCode;
                    return new ErrorCode(errMsg);
                }
            }
        }
        return ErrorCode.builder(errMsg);
    }
}
