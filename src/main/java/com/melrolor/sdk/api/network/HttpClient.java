/*
 * Performs the SDK's plain HTTP GETs: request appends the URL-encoded parameters, reads the whole
 * body and parses it as one JSON object, and encode builds the query string that Api also uses for
 * page URLs. request blocks its thread, which is why Api runs it on a new one.
 */
package com.melrolor.sdk.api.network;

import com.melrolor.sdk.api.util.LogUtil2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class HttpClient {

    // Blocking GET of url?params; the reply parsed as JSON, or null on any failure
    public static JSONObject request(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            String query = encode(params);
            // An existing query is extended with &, otherwise ? starts one; e.g. "/a?x=1" with
            // {y:2} gives "/a?x=1&y=2", and empty params leave the URL unchanged.
            String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
            conn = (HttpURLConnection) new URL(full).openConnection();
            // Ten seconds for connecting and for each wait on data; a timeout ends in the catch
            // and null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // For status 400 or above getInputStream throws, so error replies also come back as
            // null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever the headers say; a body that is not a JSON object also
            // ends in null.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            LogUtil2.logWarn("请求失败 " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // k=v&... URL-encoded UTF-8; a null value is sent empty
    static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = e.getValue() == null ? "" : e.getValue();
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return sb.toString();
    }
}
