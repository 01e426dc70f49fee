/*
 * Runs an APK download as a started service, driven by the "apkPath" and "download_url" extras
 * that DownloadUtils.startDownloadService puts on the intent. A downloading flag, set inside the
 * synchronized startDownload, lets only one download run at a time, and later starts are dropped
 * until it clears. With isNotification true it shows an ongoing progress notification and
 * downloads at once, then offers the installer or falls back to the browser. With false it waits
 * 30 seconds and downloads with no UI. HttpDownloader delivers progress and the result on the main
 * thread, and onFinished resets the shared state and stops the service.
 */
package com.melrolor.sdk.api.network.download;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class DownloadService extends Service {

    /**
     * One fixed id, so every notify call replaces the same notification and cancel removes it.
     */
    private final int notificationId = 18;
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in startDownload under the service lock and cleared in onFinished, which runs once after
     * either success or failure.
     */
    private boolean downloading = false;
    private CountDownTimer countDownTimer;

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only reached through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String apkPath = intent.getStringExtra("apkPath");
            String downloadUrl = intent.getStringExtra("download_url");
            boolean isNotification = intent.getBooleanExtra("isNotification", true);
            // A start with a missing or empty path or URL downloads nothing, and stopSelf is not
            // called for it.
            if (TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(downloadUrl)) {
                return super.onStartCommand(intent, flags, startId);
            }
            startDownload(apkPath, downloadUrl, isNotification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private synchronized void startDownload(final String apkPath, final String downloadUrl, final boolean isNotification) {
        // A second start while one download is in flight is ignored, even if its path or URL
        // differs.
        if (downloading) {
            return;
        }
        downloading = true;
        if (isNotification) {
            notificationManager = NotificationManagerCompat.from(DownloadService.this);
            notificationBuilder = new NotificationCompat.Builder(DownloadService.this);
            // Ongoing and not auto-cancel, so the user cannot dismiss it while bytes are still
            // arriving.
            notificationBuilder.setAutoCancel(false)
                    .setOngoing(true);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("正在下载最新版本").setContentText("");
            // Determinate bar with max 100 at 0, matching the percent values onProgress later
            // receives.
            notificationBuilder.setProgress(100, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
            downloadFile(new File(apkPath), downloadUrl);
        } else {
            // Without a notification, wait 30 seconds before downloading in the background
            countDownTimer = new CountDownTimer(30 * 1000, 1 * 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Log.d("DownloadService", "");
                    downloadFile(new File(apkPath), downloadUrl);
                    // Drops the reference once the timer has fired.
                    countDownTimer = null;
                }
            };
            countDownTimer.start();
        }
    }

    private void downloadFile(final File file, final String url) {
        HttpDownloader.getInstance().download(file, url, new HttpDownloader.DownloadListener() {
            @Override
            public void onProgress(int progress, int total) {
                // Both fields are null in background mode and after onFinished, so silent
                // downloads post no progress.
                if (notificationManager != null && notificationBuilder != null) {
                    // progress is a percent and total is always 100 from HttpDownloader, so the
                    // text reads like "35/100".
                    notificationBuilder.setContentText("" + progress + "/" + total)
                            .setProgress(total, progress, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }

            @Override
            public void onSuccess(String resultPath) {
                Log.d("DownloadService", "" + resultPath);
                // In background mode success only logs, and the APK stays at apkPath. That is the
                // per-version path from DownloadUtils.getApkFile, where a later update dialog can
                // find it.
                if (notificationManager != null && notificationBuilder != null) {
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                    notificationBuilder.setAutoCancel(true)
                            .setOngoing(false);
                    notificationBuilder.setContentTitle("");
                    notificationBuilder.setContentText("").setProgress(100, 100, false);
                    // Built without starting it, so tapping the finished notification opens the
                    // installer.
                    Intent intent = DownloadUtils.createInstallIntent(DownloadService.this, file, false);
                    PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingIntent);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                    // isApkFileValid deletes a file the package manager cannot parse, so a broken
                    // download is not offered again.
                    if (DownloadUtils.isApkFileValid(DownloadService.this, file)) {
                        DownloadUtils.createInstallIntent(DownloadService.this, file, true);
                    } else {
                        Toast.makeText(getApplicationContext(), "下载更新异常，请使用游览器下载", Toast.LENGTH_SHORT).show();
                        DownloadUtils.openInBrowser(DownloadService.this, url);
                    }
                }
            }

            @Override
            public void onFailure(String reason) {
                Log.d("DownloadService", "" + reason);
                if (notificationManager != null && notificationBuilder != null) {
                    notificationManager.cancel(notificationId);
                    Toast.makeText(getApplicationContext(), "下载更新异常，请使用游览器下载", Toast.LENGTH_SHORT).show();
                    DownloadUtils.openInBrowser(DownloadService.this, url);
                }
                // Removes any partial file so a later check does not pick up a truncated APK; this
                // runs in both notification and background modes.
                try {
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                // Clearing the builder, manager and flag lets the next start build a fresh
                // notification, and stopSelf ends the service after each download.
                notificationBuilder = null;
                notificationManager = null;
                downloading = false;
                stopSelf();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
