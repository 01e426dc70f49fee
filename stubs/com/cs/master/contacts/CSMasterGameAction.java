// Stand-in for the combined master SDK host's CSMasterGameAction: what a role report is about.
package com.cs.master.contacts;

public enum CSMasterGameAction {
    CREATE_ROLE, LEVEL_UP, ENTER_SERVER
}
