/*
 * Receives the outcome of an upload: onSuccess, or onFailure with a message.
 */
package com.normezo.mdmedical.web;

public interface UploadCallback {
    void onSuccess();
    void onFailure(String error);
}
