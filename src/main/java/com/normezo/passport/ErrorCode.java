/*
 * An error value that IAccount callbacks use, and also a Gson-mapped entity. It can hold two kinds
 * of code: a numeric code read from the JSON field "code" together with the message from
 * "message", or a string code stored through setErrorCode, which it inherits from Entity. The
 * C-prefixed constants are client-side string codes, and Server lists four-digit server codes. The
 * builder overloads wrap the constructors, and one of them also attaches next actions.
 */
package com.normezo.passport;

import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.normezo.passport.entity.Entity;
import com.normezo.passport.entity.NextActions;

import java.io.Serializable;
import java.util.List;

public class ErrorCode extends Entity implements Serializable {

    /**
     * The numeric code and errorMsg are filled by Gson from "code" and "message". This number is
     * separate from the string error code that Entity holds.
     */
    @SerializedName("code")
    private int code;
    @SerializedName("message")
    private String errorMsg;
    private VolleyError mVolleyError;
    /**
     * Client codes are the letter C plus six digits. The second and third digits group related
     * codes, and within a group the constants are not declared in numeric order.
     */
    public static final String USER_CANCEL_ERROR = "C010000";
    public static final String UNKOWN_ERROR = "C020000";
    public static final String CONFIG_LOGIN_DIALOG_ERROR = "C020002";
    public static final String THRID_NO_PROVIDER_ERROR = "C020003";
    public static final String INNER_HANDLE_ERROR = "C020004";
    public static final String PARAMS_IS_NULL_ERROR = "C020005";
    public static final String PARAMS_ERROR = "C020006";
    public static final String NO_NETWORK_ERROR = "C020007";

    /*Login Server Error Code*/
    public static final String LOGIN_SERVER_INNER_ERROR = "C060001";

    /**
     * Kept as strings so the leading zero survives; as a Java int literal, 0101 would be read as
     * octal and equal 65.
     */
    public static interface Server {
        String S0101 = "0101";
        String S0102 = "0102";
        String S0100 = "0100";
        String S0103 = "0103";
        String S0105 = "0105";
        String S0106 = "0106";
        String S0108 = "0108";
        String S0107 = "0107";
        String S0109 = "0109";
        String S0110 = "0110";
        String S0111 = "0111";
        String S0112 = "0112";
    }

    public static final String GOOGLE_ACTIVITY_CONFIG_ERROR = "C030007";
    public static final String GOOGLE_SERVER_CLIENTID_ERROR = "C030008";
    public static final String NO_CONNECTION_ERROR = "C020001";
    public static final String UNINSTALL_TPAPP_ERROR = "C030003";
    public static final String TPA_CONFIG_JSON_FORMAT_ERROR = "C030002";
    public static final String TPA_CONFIG_ERROR = "C030001";
    public static final String APPTOKEN_IS_NULL_ERROR = "C030004";
    public static final String NOT_SUPPORT_TPN_ERROR = "C030005";
    public static final String TPA_CLOSE_GLOBLE_ERROR = "C030006";
    public static final String NO_TPA_FOUND_ERROR = "C030000";
    public static final String NOT_SUPPORT_ERROR = "C030009";


    public static final String CALL_TPSDK_ERROR = "C030010";
    public static final String TPA_DENIED_ERROR = "C040000";
    public static final String TPA_DONE_NO_RESULT = "C040001";
    public static final String TPA_DONE_ERROR_RESULT = "C040002";
    public static final String TPA_OPT_SUCCESS_NO_CODE = "C040003";
    public static final String PARSE_ERROR = "C050001";
    public static final String SERVER_ERROR = "C050002";
    public static final String TIMEOUT_ERROR = "C050003";
    public static final String ID_TOKEN_INVALID_ERROR = "C050004";
    public static final String NO_LOGIN_ERROR = "C050005";
    public static final String ID_AUTH_FORMAT_ERROR = "C050006";
    public static final String ID_AUTH_DENIED_ERROR = "C050000";



    public ErrorCode() {
    }

    /**
     * Sets only the numeric code and the message; the string error code keeps its Entity default.
     */
    public ErrorCode(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
        if (mVolleyError != null) {
            mVolleyError.printStackTrace();
        }
    }

    /**
     * Stores the string code through Entity and leaves the numeric code at 0.
     */
    public ErrorCode(String errorCode, String errorMsg) {
        this.setErrorCode(errorCode);
        this.errorMsg = errorMsg;
    }

    public ErrorCode(String errorCode) {
        this.setErrorCode(errorCode);
    }

    public static ErrorCode builder(String errorCode) {
        return new ErrorCode(errorCode);
    }

    public static ErrorCode builder(String errorCode, String errorMsg) {
        return new ErrorCode(errorCode, errorMsg);
    }

    /**
     * The other builder overloads do not set next actions, so use this one when the error must
     * carry them.
     */
    public static ErrorCode builder(String errorCode, List<NextActions> nextActions) {
        final ErrorCode errorCode1 = new ErrorCode(errorCode);
        errorCode1.setNextActions(nextActions);
        return errorCode1;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Copies only the string code and the message. The numeric code, next actions and other Entity
     * fields of the argument are not copied, and a null argument throws NullPointerException.
     */
    public void setErrorCode(ErrorCode errorCode) {
        this.setErrorCode(errorCode.getErrorCode());
        this.setErrorMsg(errorCode.getErrorMsg());
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Prints result, errorCode, userid, errorMsg, mutimeLong and mutime. The numeric code field is
     * left out.
     */
    @Override
    public String toString() {
        return ", result='"
                + getResult()
                + '\'' + ", errorCode='"
                + getErrorCode() + '\'' + ", userid='" + getUserId() + '\'' + ", errorMsg='" + errorMsg
                + '\'' + ", mutimeLong='" + getMutimeLong() + '\'' + ", mutime='" + getMutime() + '\''
                + '}';
    }
}
