// Stand-in for the combined master SDK host's CSMasterHttpCallBack: the answer of CSMasterAsyTask.
package com.cs.master.callback;

public interface CSMasterHttpCallBack {
    void onResponse(String response);

    void onCancel();
}
