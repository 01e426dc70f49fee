// Stand-in for the combined master SDK host's CSMasterAsyTask: posts a form (UTF-8) on a
// background thread and answers on the main thread. `host` (e.g. "http://127.0.0.1:PORT")
// replaces the scheme and authority of every URL it is given; null leaves URLs unchanged.
package com.cs.master.http;

import android.os.Handler;
import android.os.Looper;

import com.cs.master.callback.CSMasterHttpCallBack;
import com.cs.master.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class CSMasterAsyTask {
    public static String host;

    public static CSMasterAsyTask newInstance() {
        return new CSMasterAsyTask();
    }

    public void doPost(final String url, final Map<String, Object> params, final CSMasterHttpCallBack callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String body = post(target(url), params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (body != null) {
                            callBack.onResponse(body);
                        } else {
                            callBack.onCancel();
                        }
                    }
                });
            }
        }).start();
    }

    private static String target(String url) {
        if (host == null) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return host + (path < 0 ? "" : url.substring(path));
    }

    // The body on HTTP 200, else null.
    private static String post(String url, Map<String, Object> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.i("doPost " + url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
