package device.auth;

public interface AuthCallback {
    /**
     * 授权成功回调
     */
    void onSuccess();

    /**
     * 认证失败回调
     * @param error
     */
    void onFailure(AuthError error);

    /**
     * 对表敲击开始回调
     */
    void onKnockStart();

    /**
     * 表确认敲击成功回调
     */
    void onKnockSuccess();
}
