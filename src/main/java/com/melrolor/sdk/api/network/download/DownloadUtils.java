/*
 * Drives the app update flow: it shows an update dialog, chooses between installing an APK already
 * cached and downloading it, and builds the install intent. APKs live in a per-version file under
 * the external cache, so a file left by an earlier download is found again by version. There are
 * two download paths. The system DownloadManager is used when the user picks update now.
 * DownloadService is used for silent Wi-Fi downloads on dialog cancel, or as the fallback when
 * DownloadManager throws. With no connection, the browser is opened instead.
 */
package com.melrolor.sdk.api.network.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melrolor.sdk.api.b.UpdateDialog;
import com.melrolor.sdk.api.util.ResourceHelper;

import java.io.File;

public class DownloadUtils {
    /**
     * Holds the last URL handed to the system download manager; being public and static, it is
     * shared by all callers.
     */
    public static String currentUrl = null;

    public static void showUpdateDialog(final Activity activity, final UpdateInfo info) {
        // apkFile is null when there is no external cache dir, and apkExists is then false too.
        final File apkFile = getApkFile(activity.getApplicationContext(), info.getVersion());
        final boolean apkExists = isApkFileOfVersion(activity.getApplicationContext(), apkFile, info.getVersion());
        // Whether the update type is 1 is passed to UpdateDialog as a boolean, and one listener
        // handles both of its buttons.
        UpdateDialog updateDialog = new UpdateDialog(activity, info.getVersion() + "", info.getContent(), info.getUpdateType() == 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is matched by the resource name gz_btn_cancel; any other clicked view
                // counts as update now.
                if (v.getId() == ResourceHelper.getId(activity, "gz_btn_cancel")) {
                    if (info.getUpdateType() == 2) {
                        // For type 2, cancel starts a silent background download only on Wi-Fi,
                        // when a cache path exists and no parsable APK is already there.
                        if (apkFile != null && isWifiConnected(activity.getApplicationContext()) && !apkExists) {
                            startDownloadService(activity, apkFile.getAbsolutePath(), info.getDownloadUrl(), false);
                        }
                    }
                } else {
                    updateNow(activity, info.getDownloadUrl(), info.getVersion());
                }
            }
        });
        updateDialog.show();
        // For type 1 with a cached APK, the installer is launched right after the dialog is shown.
        if (info.getUpdateType() == 1 && apkExists) {
            createInstallIntent(activity, apkFile, true);
        }
    }

    private static void updateNow(Activity activity, String updateUrl, String versionCode) {
        Log.d("download", "点击了立即更新");
        File apkFile = getApkFile(activity.getApplicationContext(), versionCode);
        // No external cache means there is nowhere to save the APK, so only a toast is shown.
        if (apkFile == null) {
            Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT).show();
            return;
        }
        // A cached file that parses is installed straight away instead of being downloaded again.
        if (isApkFileOfVersion(activity.getApplicationContext(), apkFile, versionCode)) {
            createInstallIntent(activity, apkFile, true);
        } else {
            currentUrl = updateUrl;
            downloadWithSystemManager(activity, updateUrl, apkFile);
        }
    }

    /**
     * An empty or null URL does nothing. NEW_TASK is set because callers include the service as
     * context, and any exception from parsing or starting the activity is caught and printed.
     */
    public static void openInBrowser(Context context, String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDownloadService(Activity context, String apkPath, String downloadUrl, boolean isNotification) {
        Log.d("download", "");
        // Offline, a visible download sends the user to the browser, while a silent one is
        // dropped.
        if (!isNetworkAvailable(context)) {
            if (isNotification) {
                openInBrowser(context, downloadUrl);
            }
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("apkPath", apkPath);
        intent.putExtra("download_url", downloadUrl);
        intent.putExtra("isNotification", isNotification);
        context.startService(intent);
    }

    public static void downloadWithSystemManager(Activity activity, String downloadUrl, File targetFile) {
        Log.d("download", "使用系统下载器下载");
        try {
            // Offline, the browser handles the URL and nothing is queued.
            if (!isNetworkAvailable(activity)) {
                openInBrowser(activity, downloadUrl);
                return;
            }
            currentUrl = downloadUrl;
            Uri downloadUri = Uri.parse(downloadUrl);
            DownloadManager downloadManager = (DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            // Allows both mobile and Wi-Fi, unlike the silent DownloadService path, which
            // showUpdateDialog starts only on Wi-Fi.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setVisibleInDownloadsUi(true);
            request.setTitle("正在下载最新版本");
            // Saves straight to the per-version cache file, so isApkFileOfVersion finds it the
            // next time the dialog is shown.
            request.setDestinationUri(Uri.fromFile(targetFile));
            downloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("download", "使用系统下载管理异常");
            // Any exception thrown while building or enqueuing the request falls back to
            // DownloadService with a progress notification.
            startDownloadService(activity, targetFile.getAbsolutePath(), downloadUrl, true);
        }
    }

    public static File getApkFile(Context context, String versionCode) {
        // Null when external storage is unavailable, which callers treat as having no place to
        // store the APK.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }
        File downloadCacheDir = new File(cacheDir, "download");
        if (!downloadCacheDir.exists()) {
            // The result of mkdirs is ignored; a failure only shows up later when the file is
            // written.
            downloadCacheDir.mkdirs();
        }
        // For package com.example.app and version "12" the path is <external
        // cache>/download/com.example.app_12.apk.
        return new File(downloadCacheDir, context.getPackageName() + "_" + versionCode + ".apk");
    }

    public static boolean isApkFileOfVersion(Context context, File file, String versionCode) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            // Returns true whenever the package manager can parse the archive; versionCode only
            // appears in the log lines.
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                Log.d("apkIsExistsVersion", versionCode + "=" + "versionName===" + packageInfo.versionName);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A file that cannot be parsed is deleted, so callers treat it as absent and download
        // again.
        file.delete();
        Log.d("apkIsExistsVersion", versionCode + "=" + file);
        return false;
    }

    /**
     * Same parse check as isApkFileOfVersion without a version argument, and it also deletes a
     * file that fails.
     */
    public static boolean isApkFileValid(Context context, File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            Log.d("apkIsExists", "apkIsExists==" + packageInfo);
            if (packageInfo != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.delete();
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, for example in airplane mode, counts as unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        } else {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            // True only when the active network is Wi-Fi and available; mobile data returns false.
            return networkInfo.isAvailable() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            return false;
        }
    }

    public static Intent createInstallIntent(Context context, File file, boolean isStart) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // Apps targeting Android N or later cannot put a file Uri in an intent, so a FileProvider
        // content Uri is used instead. Its authority, the package name plus ".fileprovider", must
        // match a provider declared for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            // Grant the installer temporary read access to the content URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // With isStart false the intent is only returned, as DownloadService does for its
        // notification.
        if (isStart) {
            context.startActivity(intent);
        }
        return intent;
    }

}
