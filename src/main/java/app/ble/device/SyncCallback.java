/*
 * Delivers collected sync chunks on success, a bare failure signal, or progress counts.
 */
package app.ble.device;

import app.ble.data.SyncDataInfo;

import java.util.List;

public interface SyncCallback {

    void onSuccess(List<SyncDataInfo> result);

    void onFailure();

    void onProgress(long totalSize, long loadedSize);
}
