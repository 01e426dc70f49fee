// Stand-in for the combined master SDK host's channel config: the values the game gave the host.
package com.cs.master.entity;

import java.util.Map;

public class CSMasterConfigInfo {
    private final Map<String, Object> sdkConfigMap;

    public CSMasterConfigInfo(Map<String, Object> sdkConfigMap) {
        this.sdkConfigMap = sdkConfigMap;
    }

    public Map<String, Object> getSdkConfigMap() {
        return sdkConfigMap;
    }
}
