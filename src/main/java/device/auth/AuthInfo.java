/*
 * Holds the settings for one authentication run: the key, the callback that receives results,
 * whether pairing with a knock is needed, and an auth type byte handed to the session. The
 * three-argument constructor uses 16 for the type. AuthManager reads these through the getters and
 * fails the run when the callback is missing or the key is empty.
 */
package device.auth;

/**
 * 身份校验配置信息
 */
public class AuthInfo {
    private String key = null;
    private AuthCallback callback = null;
    private boolean isPair = false;
    private boolean needAuth = true;
    private byte authType = 16;

    /**
     * @param key
     * @param callback
     * @param isPair 是否需要配对
     */
    public AuthInfo(String key, AuthCallback callback, boolean isPair) {
        this(key,callback,isPair,(byte) 16);
    }

    public AuthInfo(String key, AuthCallback callback, boolean isPair, byte authType) {
        this.key = key;
        this.callback = callback;
        this.isPair = isPair;
        this.authType = authType;
    }

    public String getKey() {
        return key;
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPair(boolean pair) {
        isPair = pair;
    }

    public AuthCallback getCallback() {
        return callback;
    }

    public boolean isPair() {
        return isPair;
    }

    public byte getAuthType() {
        return authType;
    }

    @Override
    public String toString() {
        return "AuthInfo{" +
                ", mKey='" + key + '\'' +
                ", mCallback=" + callback +
                ", mIsPair=" + isPair +
                ", mNeedAuth=" + needAuth +
                '}';
    }
}
