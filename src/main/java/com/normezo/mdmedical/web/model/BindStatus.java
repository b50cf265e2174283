/*
 * Enumerates the outcomes of binding a device, each pairing a fixed integer status code with an
 * English message; negative codes mark the refused or failed outcomes, and only Success has a
 * positive code.
 */
package com.normezo.mdmedical.web.model;

/**
 * Describe: 绑定设备结果
 */
public enum BindStatus {

    /**
     * 不可绑定
     */
    Rebind(-3,"can't reBinding"),
    /**
     * 跟他人绑定
     */
    BindByOther(-2,"has been binded by other"),
    /**
     * 绑定自己
     */
    AlreadyBind(-1,"already binded"),
    /**
     * 绑定成功
     */
    Success(1,"bind Success"),
    /**
     * 未知错误
     */
    Unknown(-100,"unknown error");

    private final String message;
    private final int status;

    BindStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }

    public final int getStatus() {
        return status;
    }
}
