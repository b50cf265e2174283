package device.auth;

public enum AuthError {
    /**
     * 发送操作失败
     */
    CMD_FAILED,
    /**
     * 操作超时
     */
    TIMEOUT,
    /**
     * 取消操作
     */
    CANCEL,
    /**
     * 设备断开连接
     */
    DISCONNECTED,
    /**
     * 未敲击
     */
    NO_KNOCK
}
