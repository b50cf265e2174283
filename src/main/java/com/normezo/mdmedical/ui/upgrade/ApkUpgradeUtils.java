/*
 * Static helpers that check for app and firmware upgrades, download the APK through the system
 * DownloadManager and launch the installer. checkUpgrade either reopens a forced upgrade already
 * saved in Keeper2 or asks the server through checkUpgradeFromNet, which opens
 * NormalUpgradeDialog. That dialog calls installOrDownload, which reuses a downloaded APK or
 * enqueues a new download. downloadApk stores the DownloadManager id in Keeper2, and
 * checkDownloadStatus later reads it back, checks that the finished file is signed like the
 * installed app, installs it and clears the id to -1. checkFwUpgrade separately downloads and
 * MD5-checks band firmware before handing over to FwUpgradeActivity.
 */
package com.normezo.mdmedical.ui.upgrade;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.URLUtil;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth.DeviceSource;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.FwUpgradeActivity;
import com.normezo.mdmedical.ui.customization.view.ToastUtils;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.Md5Helper;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.StringUtils;
import com.normezo.mdmedical.web.FileWebApi;
import com.normezo.mdmedical.web.UpgradeAppWebApi;
import com.normezo.mdmedical.web.UpgradeFwWebApi;
import com.normezo.mdmedical.web.model.UpgradeAppItem;
import com.normezo.mdmedical.web.model.UpgradeFwItem;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ApkUpgradeUtils {
    private static final String TAG = "ApkUpgradeUtils";

    /**
     * Returns the local file path of a finished download, or null when the cursor is null, the id
     * matches no row, or the download did not succeed.
     */
    private static String queryDownloadedApkPath(Context context, long downloadId) {
        String apkPath = null;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor myDownload = downloadManager.query(query);
        if (null != myDownload) {
            if (myDownload.moveToFirst()) {
                int status = myDownload.getInt(myDownload
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    String localUri = myDownload.getString(myDownload
                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    // Above API 23 the path comes from the local URI, because
                    // COLUMN_LOCAL_FILENAME is deprecated from API 24; a null URI leaves the
                    // result null.
                    if (Build.VERSION.SDK_INT > 23) {
                        if (localUri != null) {
                            Uri uri = Uri.parse(localUri);
                            apkPath = uri.getPath();
                        }
                    } else {
                        apkPath = myDownload.getString(myDownload
                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                }
            }

            // The cursor is closed once obtained, whether or not a row was found.
            myDownload.close();
        }
        return apkPath;
    }

    /**
     * Looks up the id saved by downloadApk and acts only when that download succeeded or failed;
     * paused, running and pending states are only logged. If no row matches, nothing happens and
     * the stored id is kept.
     */
    public static void checkDownloadStatus(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = null;
        DownloadManager.Query query = new DownloadManager.Query();
        long downloadId = Keeper2.getDownloadIdRef();
        query.setFilterById(downloadId);
        try {
            cursor = downloadManager.query(query);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_PAUSED == status) {
                        AppLogger.logInfo(TAG, "STATUS_PAUSED");
                        AppLogger.logInfo(TAG, "STATUS_PENDING");
                        AppLogger.logInfo(TAG, "STATUS_RUNNING");
                    } else if (DownloadManager.STATUS_RUNNING == status) {
                        AppLogger.logInfo(TAG, "STATUS_RUNNING");
                    } else if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        AppLogger.logInfo(TAG, "STATUS_SUCCESSFUL downloadId=" + downloadId);
                        String apkPath = queryDownloadedApkPath(context.getApplicationContext(), downloadId);
                        // The file is installed only if its package name matches this app and its
                        // signer set equals the installed one. Otherwise the download is removed
                        // and no path is kept.
                        if (hasSameSigner(context.getApplicationContext(), apkPath)) {
                            installApk(context.getApplicationContext(), apkPath);
                            ToastUtils.showLongResource(context, R.string.upgrade_apk_download_ok);
                            Keeper2.setApkDownloadPath(apkPath);
                            // Resetting the id to -1 leaves no active download recorded, while the
                            // saved path is what installOrDownload reuses for a forced upgrade.
                            Keeper2.setDownloadIdRef(-1);
                        } else {
                            AppLogger.logInfo(TAG, "downloaded apk signature mismatch");
                            downloadManager.remove(downloadId);
                            Keeper2.setDownloadIdRef(-1);
                            Keeper2.setApkDownloadPath(null);
                            ToastUtils.showLongResource(context, R.string.upgrade_download_failed);
                        }
                    } else if (DownloadManager.STATUS_FAILED == status) {
                        AppLogger.logInfo(TAG, "STATUS_FAILED");
                        int reasonCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        AppLogger.logInfo(TAG, "------- reasonCode = ----------" + reasonCode);
                        // Removing the failed entry and clearing both the id and the path makes
                        // the next attempt start a fresh download.
                        downloadManager.remove(Keeper2.getDownloadIdRef());
                        Keeper2.setDownloadIdRef(-1);
                        Keeper2.setApkDownloadPath(null);
                        ToastUtils.showLongResource(context, R.string.upgrade_download_failed);
                    } else if (DownloadManager.STATUS_PENDING == status) {
                        AppLogger.logInfo(TAG, "STATUS_PENDING");
                        AppLogger.logInfo(TAG, "STATUS_RUNNING");
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void downloadApk(Context context, String apkUrl) {
        if ((null == context) || (!URLUtil.isValidUrl(apkUrl))) {
            return;
        }

        if (!isDownloadManagerEnabled(context)) {
            ToastUtils.showLongResource(context, R.string.upgrade_download_failed);
            return;
        }

        ToastUtils.showLongResource(context, R.string.upgrade_start_download);
        String sSDCardFlag = Environment.getExternalStorageState();
        if (!sSDCardFlag.equals(Environment.MEDIA_MOUNTED)) {
            ToastUtils.showShortResource(context, R.string.upgrade_sdcard_error);
            return;
        }

        Uri uri = Uri.parse(apkUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        if (Build.VERSION.SDK_INT >= 11) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setVisibleInDownloadsUi(true);
        // The destination name is the app label followed by .apk, in the public download
        // directory.
        String fName = context.getString(R.string.app_name) + ".apk";
        request.setDestinationInExternalPublicDir(FileUtils.getDownloadDirName(), fName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            long mDownloadRef = downloadManager.enqueue(request);
            // Saving the enqueue id is what links this download to checkDownloadStatus and
            // queryDownloadedApkPath later.
            Keeper2.setDownloadIdRef(mDownloadRef);
        } catch (Exception e) {
            ToastUtils.showLongResource(context, R.string.upgrade_sdcard_error);
        }
    }

    public static void showUpgradeDialog(Context context, String url, String changeLog, String versionName) {
        startUpgradeDialog(context, url, changeLog, versionName, false);
    }

    /**
     * The extra keys must match those NormalUpgradeDialog.onCreate reads. FLAG_ACTIVITY_NEW_TASK
     * is needed because callers pass the application context, and starting an activity from a
     * non-activity context requires a new task.
     */
    public static void startUpgradeDialog(Context context, String url, String changeLog, String versionName, boolean isForceUpdate) {
        Intent intent = new Intent(context, NormalUpgradeDialog.class);
        intent.putExtra("change_log", changeLog);
        intent.putExtra("apk_url", url);
        intent.putExtra("version_name", versionName);
        intent.putExtra("force_tag", isForceUpdate);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The saved version is checked first, so a forced upgrade saved by checkUpgradeFromNet is
     * shown again on each call without going to the network. showFeedback turns on the toasts for
     * no network, for checking and for the results.
     */
    public static void checkUpgrade(Context context, boolean showFeedback) {
        Context ctx = context.getApplicationContext();

        // 10000300 is the version code of this build
        if (10000300 < Keeper2.getApkVersionCode()) {
            // The URL, change log and version name come from values stored by
            // Keeper2.saveApkVersion, and the dialog opens as forced.
            startUpgradeDialog(ctx, Keeper2.getApkUpgradeUrl(), Keeper2.getApkUpgradeChangeLog(),
                    Keeper2.getApkVersionName(), true);
        } else {
            if (!NetworkUtils.isNetworkConnected(ctx)) {
                AppLogger.logInfo(TAG, "checkUpgrade , network is not connected return !!!");
                if (showFeedback) {
                    ToastUtils.showShortResource(ctx, R.string.network_unable);
                }

                return;
            }

            if (showFeedback) {
                ToastUtils.showShortResource(ctx, R.string.upgrade_checking_new_apk);

            }

            checkUpgradeFromNet(ctx, showFeedback);
        }
    }

    /**
     * Only a forced upgrade looks for an earlier download. Otherwise, or if that lookup does not
     * lead to an install, a new download is started.
     */
    public static void installOrDownload(Context context, boolean isForceUpgrade,
                                         String apkUrl) {
        if (isForceUpgrade) {
            int versionCode = Keeper2.getApkVersionCode();
            String mFilePath = Keeper2.getApkDownloadPath();
            // Example: if Keeper2 expects version code N and the saved APK reports N and carries
            // this app's signer, it is installed and no new download happens. A different code, an
            // unreadable archive or any exception falls through to downloadApk.
            if (!TextUtils.isEmpty(mFilePath)) {
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo info = pm.getPackageArchiveInfo(mFilePath,
                            PackageManager.GET_ACTIVITIES);
                    if (info != null) {
                        info.applicationInfo.sourceDir = mFilePath;
                        info.applicationInfo.publicSourceDir = mFilePath;
                        if (versionCode == info.versionCode && hasSameSigner(context, mFilePath)) {
                            installApk(context, mFilePath);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        downloadApk(context, apkUrl);
    }

    /**
     * Returns true only after a firmware file has been downloaded, its MD5 has matched and the
     * firmware upgrade screen has started; items are tried in list order and the first match wins.
     * Returns false for a null or empty list or when no item qualifies.
     */
    public static boolean checkFwUpgrade(Activity activity, int deviceSource) {
        List<UpgradeFwItem> items = UpgradeFwWebApi.getFwItems();
        if (null != items && items.size() != 0) {
            AppLogger.logDebug(TAG, "checkFwUpgrade items: " + items);
            Integer versionCode = 10000300;
            String bandFirmVersion = DeviceManager.getInstance().getFirmwareVersion();
            for (UpgradeFwItem item : items) {
                // An item is considered only if it has a non-negative source and a non-empty app
                // version, firmware version and file URL.
                if (item.getSource() >= 0 && !TextUtils.isEmpty(item.getAppVersion())
                        && !TextUtils.isEmpty(item.getFirmwareVersion())
                        && !TextUtils.isEmpty(item.getFileUrl())) {
                    // Only MILI_PAMB entries whose app version string equals this build's code
                    // apply, and only when the band's parsed firmware version is lower than the
                    // item's.
                    if (item.getSource() == DeviceSource.MILI_PAMB.getValue() && item.getAppVersion().equals(versionCode.toString())) {
                        if (StringUtils.parseFirmwareVersion(bandFirmVersion) < StringUtils.parseFirmwareVersion(item.getFirmwareVersion())) {
                            AppLogger.logDebug(TAG, "checkFwUpgrade: " + item);
                            File fwDir = new File(activity.getFilesDir(), "fw");
                            if (!fwDir.exists()) {
                                fwDir.mkdir();
                            }

                            // Every candidate is written to the same files/fw/PAMB.data, so a
                            // later item overwrites an earlier rejected one. The file's existence
                            // after downloadFile decides whether it is checked.
                            File fwFile = new File(fwDir, "PAMB.data");
                            FileWebApi.downloadFile(item.getFileUrl(), fwFile);
                            if (fwFile.exists()) {
                                String fileMd5 = "";
                                try {
                                    fileMd5 = Md5Helper.hashFile(fwFile);
                                } catch (Exception e) {
                                    AppLogger.logInfo(TAG, "getMD5String error" + e.getMessage());
                                }

                                AppLogger.logDebug(TAG, "fileMD5: " +
                                        fileMd5 + ", MD5:" + item.getMd5Content());
                                // A hashing error leaves fileMd5 empty, which counts as a
                                // mismatch: the file is deleted and the loop moves to the next
                                // item.
                                if (!TextUtils.isEmpty(fileMd5) && item.getMd5Content().equals(fileMd5)) {
                                    FwUpgradeActivity.startCloudUpgrade(activity, deviceSource);
                                    return true;
                                } else {
                                    AppLogger.logInfo(TAG, "downloadPush md5 is different");
                                    fwFile.delete();
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Compares the signer sets as HashSets, so order does not matter. A blank path, an archive
     * without signatures, a different package name, a missing installed signature array or any
     * exception all give false.
     */
    private static boolean hasSameSigner(Context context, String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            AppLogger.logInfo(TAG, "signature check error" + e.getMessage());
            return false;
        }
    }

    private static void installApk(Context context, String apkPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installApkWithFileProvider(context, apkPath);
        } else {
            installApkLegacy(context, apkPath);
        }
    }

    /**
     * Runs the server check and reads getForceUpgrade: a null result is a network failure, -1 and
     * 0 mean no upgrade, 1 is forced and 2 is optional, and any other value does nothing. Toasts
     * for failure and for no upgrade appear only with showFeedback.
     */
    private static void checkUpgradeFromNet(Context context, boolean showFeedback) {
        UpgradeAppItem apkUpgradeItem = UpgradeAppWebApi.checkUpgrade();
        if (apkUpgradeItem == null) {
            AppLogger.logInfo(TAG, "checkUpgradeFromNet Failure");
            if (showFeedback) {
                ToastUtils.showLongText(context, context.getString(R.string.upgrade_net_failed));
            }
            return;
        }

        AppLogger.logDebug(TAG, "checkUpgradeFromNet Success");
        if (-1 == apkUpgradeItem.getForceUpgrade()) {
            AppLogger.logDebug(TAG, "apkUpgradeItem is null!");
            if (showFeedback) {
                ToastUtils.showLongResource(context, R.string.upgrade_not_upgrade);
            }
            return;
        }

        int upgradeType = apkUpgradeItem.getForceUpgrade();
        if (upgradeType == 0) {
            if (showFeedback) {
                ToastUtils.showLongResource(context, R.string.upgrade_not_upgrade);
            }
            return;
        }

        // Saving the forced upgrade lets checkUpgrade reopen this dialog on later calls before any
        // network check.
        if (1 == upgradeType) {
            Keeper2.saveApkVersion(apkUpgradeItem.getVersionCode(),
                    apkUpgradeItem.getChannelUrl(), apkUpgradeItem.getChangeLog(),
                    apkUpgradeItem.getVersionName());
            startUpgradeDialog(context, apkUpgradeItem.getChannelUrl(), apkUpgradeItem.getChangeLog(),
                    apkUpgradeItem.getVersionName(), true);
            return;
        }

        if (2 == upgradeType) {
            // an optional upgrade is offered at most once a day unless asked for
            if (showFeedback || (Keeper2.getShowNormalUpgradeDialogTime() / DateUtils.DAY_IN_MILLIS != System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS)) {
                // Dividing by DAY_IN_MILLIS (86,400,000) gives a UTC day count, so a dialog stored
                // at 23:00 UTC and a check at 01:00 UTC the next day count as different days.
                // Storing now restarts that window.
                Keeper2.setShowNormalUpgradeDialogTime(System.currentTimeMillis());
                showUpgradeDialog(context, apkUpgradeItem.getChannelUrl(), apkUpgradeItem.getChangeLog(),
                        apkUpgradeItem.getVersionName());
            }
        }
    }

    /**
     * Looks up the system downloads provider package. If it is missing, the lookup throws and
     * false is returned; otherwise its enabled flag is returned.
     */
    private static boolean isDownloadManagerEnabled(Context context) {
        try {
            ApplicationInfo appBg = context.getPackageManager().getApplicationInfo("com.android.providers.downloads", 0);
            return appBg.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void installApkLegacy(Context context, String apkPath) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(FileUtils.getFileUri(context, apkPath), "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    /**
     * The authority given to FileProvider has to match a provider the app declares, and the read
     * grant lets the installer open the content URI.
     */
    private static void installApkWithFileProvider(Context context, String apkPath) {
        File apkFile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(context, "com.normezo.midong.fileprovider", apkFile);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
