// Stand-in for the combined master SDK host's CSMasterGotUserInfo: the verified channel user.
package com.cs.master.entity.user;

public class CSMasterGotUserInfo {
    private final String userId;
    private final boolean register;

    public CSMasterGotUserInfo(String userId, boolean register) {
        this.userId = userId;
        this.register = register;
    }

    public String getUserId() {
        return userId;
    }

    public boolean getRegister() {
        return register;
    }
}
