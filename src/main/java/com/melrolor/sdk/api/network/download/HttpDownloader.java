/*
 * Downloads a URL to a file with OkHttp and reports percent progress and the outcome to a
 * DownloadListener on the main thread. Each download call builds a fresh HttpDownloader whose
 * client has an interceptor wrapping every response body in ProgressResponseBody. Bytes read while
 * the body is copied to the file therefore feed that instance's progress listener. OkHttp calls
 * onResponse or onFailure on its own thread, and they only post messages, which CallbackHandler
 * turns into listener calls on the main looper. A listener sees progress steps, then one onSuccess
 * or onFailure, then onFinished.
 */
package com.melrolor.sdk.api.network.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDownloader implements Callback {
    /**
     * Lazily created shared instance; getInstance is synchronized, so two first calls do not
     * create two.
     */
    private static HttpDownloader instance = null;
    /**
     * Set only on the per-download instance made in download, so it stays null on the shared
     * instance and its progress listener sends nothing.
     */
    private CallbackHandler handler;
    private File targetFile;
    private OkHttpClient client;

    public HttpDownloader() {
        final ProgressListener progressListener = new ProgressListener() {
            // Last percent reported, kept per instance, so each download starts counting from 0.
            private int lastPercent = 0;

            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                if (handler != null && !done) {
                    // Only steps of at least 5 points are sent. With contentLength 10000, 520
                    // bytes gives 5 and is sent, 900 gives 9 and is skipped, and 1000 gives 10 and
                    // is sent. When contentLength is -1 (unknown) the percent is negative and
                    // nothing is sent.
                    int curPercent = (int) (((double) bytesRead / contentLength) * 100);
                    if (curPercent - lastPercent >= 5) {
                        lastPercent = curPercent;
                        Message message = Message.obtain();
                        message.what = CallbackHandler.WHAT_PROGRESS;
                        message.arg1 = curPercent;
                        handler.sendMessage(message);
                    }
                }
            }
        };

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // The interceptor wraps the body before it reaches onResponse, so progress is counted as
        // onResponse reads the stream.
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), progressListener)).build();
            }
        });
        client = clientBuilder.build();
    }

    public synchronized static HttpDownloader getInstance() {
        if (instance == null) {
            instance = new HttpDownloader();
        }
        return instance;
    }

    // Each download runs on its own instance, so its file, listener and progress are its own
    public void download(File targetFile,String url, DownloadListener listener) {
        // A new instance per call keeps targetFile, handler and lastPercent separate between
        // concurrent downloads.
        HttpDownloader task = new HttpDownloader();
        task.targetFile=targetFile;
        task.handler = new CallbackHandler(listener);
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the request on OkHttp's thread pool and calls this task's onFailure or
        // onResponse there.
        task.client.newCall(request).enqueue(task);
    }

    @Override
    public void onFailure(final Call call, IOException e) {
        Message message = Message.obtain();
        message.what = CallbackHandler.WHAT_FAILURE;
        // The exception message, which may be null, becomes the failure reason.
        message.obj = e.getMessage();
        handler.sendMessage(message);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            byte[] buffer = new byte[1024];

            try {
                inputStream = response.body().byteStream();
                // FileOutputStream creates or truncates the target, so a new download overwrites
                // an earlier partial file.
                outputStream = new FileOutputStream(targetFile);

                int len = -1;
                // Each read goes through ProgressResponseBody, so the copy itself drives the
                // progress messages.
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();

                Message message = Message.obtain();
                message.what = CallbackHandler.WHAT_SUCCESS;
                message.obj = targetFile.getPath();
                // Success is only posted after the whole body has been written and flushed.
                handler.sendMessage(message);

            } catch (IOException e) {
                Message message = Message.obtain();
                message.what = CallbackHandler.WHAT_FAILURE;
                // Read or write errors report an empty reason, and the partial file is left for
                // the listener to handle.
                message.obj = "";
                handler.sendMessage(message);

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {
            // A non-2xx response is closed unread and reported as a failure with an empty reason.
            response.close();
            Message message = Message.obtain();
            message.what = CallbackHandler.WHAT_FAILURE;
            message.obj = "";
            handler.sendMessage(message);
        }
    }

    /**
     * onProgress receives a percent and 100, and each download ends with either onSuccess or
     * onFailure followed by onFinished.
     */
    public static interface DownloadListener {
        void onProgress(int curPercent, int totalPercent);

        void onSuccess(String resultPath);

        void onFailure(String reason);

        void onFinished();

    }

    private static class CallbackHandler extends Handler {
        public static final int WHAT_PROGRESS = 7;
        public static final int WHAT_SUCCESS = 8;
        public static final int WHAT_FAILURE = 9;
        private DownloadListener listener;

        CallbackHandler(DownloadListener listener) {
            // Binding to the main looper makes every listener call run on the UI thread, where the
            // service posts notifications and toasts.
            super(Looper.getMainLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PROGRESS:
                    if (listener != null) {
                        listener.onProgress(msg.arg1, 100);
                    }
                    break;
                case WHAT_SUCCESS:
                    String resultPath = (String) msg.obj;
                    if (listener != null) {
                        listener.onSuccess(resultPath);
                        listener.onFinished();
                        // Nulling the listener makes any later message for this download do
                        // nothing, so onFinished is called at most once.
                        listener=null;
                    }
                    break;
                case WHAT_FAILURE:
                    String failureTip = (String) msg.obj;
                    if (listener != null) {
                        listener.onFailure(failureTip);
                        listener.onFinished();
                        listener=null;
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
