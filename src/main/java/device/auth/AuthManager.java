/*
 * Runs one authentication over a device connection in a fixed order and reports each stage to the
 * callback held in AuthInfo. authenticate opens a new AuthSession, sets its auth type, handshakes,
 * then pairs and waits for a knock if pairing is asked for, and finally verifies the key; a
 * failing step skips the later ones and sends onFailure with its error.
 */
package device.auth;

import android.text.TextUtils;

import app.ble.gatt.GattConnection;

/**
 * 这个类是给AuthSession封装使用的
 */
public class AuthManager {
    AuthSession session = null;

    /**
     * 判断我们是否认证过
     * @return true 认证过去了
     * false 没有实现认证
     */
    public boolean isAuthenticated() {
        if (session != null) {
            return session.isAuthenticated();
        } else {
            return false;
        }
    }

    /**
     * 对表进行身份校验、配对、授权
     * @param conn
     * @param info
     * @return true：操作成功；false：操作失败
     */
    public boolean authenticate(GattConnection conn, AuthInfo info) {
        // The session is replaced before the argument checks, so even a call that returns early
        // changes what isAuthenticated consults.
        session = new AuthSession(conn);
        // With no info or no callback there is nowhere to report, so this returns false without
        // any callback.
        if (info == null || info.getCallback() == null) {
            return false;
        }
        boolean result = false;
        String key = info.getKey();
        AuthCallback callback = info.getCallback();
        // A null or empty key is reported as a command failure.
        if (TextUtils.isEmpty(key)) {
            callback.onFailure(AuthError.CMD_FAILED);
            return false;
        }
        session.setAuthType(info.getAuthType());

        /**
         * 1.握手
         */
        result = session.handshake();
        if (!result) {
            callback.onFailure(AuthError.CMD_FAILED);
            return false;
        }

        /**
         * 2.配对数据
         */
        if (info.isPair()) {
            result = session.pair(key);
            if (result) {
                callback.onKnockStart();

                // Runs only after pair succeeds; without a knock, result stays false and key
                // verification is skipped.
                result = session.waitForKnock();
                if (result) {
                    callback.onKnockSuccess();
                } else {
                    callback.onFailure(AuthError.NO_KNOCK);
                }
            } else {
                callback.onFailure(AuthError.CMD_FAILED);
            }
        }

        /**
         * 3.校验key
         */
        if (result) {
            result = session.verifyKey(key);
            if (result) {
                callback.onSuccess();
            } else {
                callback.onFailure(AuthError.CMD_FAILED);
            }
        }

        /***生命周期需要在这结束掉****/
        // The closed session stays, so isAuthenticated reports this result.
        session.close();
        return result;
    }
}
