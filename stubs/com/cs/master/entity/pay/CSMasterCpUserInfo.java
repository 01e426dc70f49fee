// Stand-in for the combined master SDK host's CP user info: the paying role.
package com.cs.master.entity.pay;

public class CSMasterCpUserInfo {
    private String roleId;
    private String gameLevel;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getGameLevel() {
        return gameLevel;
    }

    public void setGameLevel(String gameLevel) {
        this.gameLevel = gameLevel;
    }
}
