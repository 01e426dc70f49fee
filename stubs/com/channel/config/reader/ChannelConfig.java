// Stand-in for the channel-config reader's ChannelConfig: the key/values a packed game carries.
package com.channel.config.reader;

import java.util.Map;

public class ChannelConfig {
    private final Map<String, String> values;

    ChannelConfig(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
