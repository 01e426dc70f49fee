// Stand-in for the channel-config reader: reads the UTF-8 properties entry
// META-INF/gzyx_channel.properties of the game's APK; null when the APK or the entry is missing.
package com.channel.config.reader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ConfigLoader {
    private static final String ENTRY = "META-INF/gzyx_channel.properties";

    public static ChannelConfig load(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry(ENTRY);
            if (entry == null) {
                return null;
            }
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), "UTF-8")) {
                properties.load(reader);
            }
            Map<String, String> values = new HashMap<String, String>();
            for (String key : properties.stringPropertyNames()) {
                values.put(key, properties.getProperty(key));
            }
            return new ChannelConfig(values);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
