// Stand-in for the combined master SDK host's CSMasterQuitCallBack: the player's quit choice.
package com.cs.master.callback;

public interface CSMasterQuitCallBack {
    void quit();

    void cancel();
}
