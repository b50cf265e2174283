/*
 * Reports transfer progress as a total size and the amount loaded so far.
 */
package app.ble.device;

public interface ProgressCallback {
    void onProgress(long totalSize, long loadedSize);
}
