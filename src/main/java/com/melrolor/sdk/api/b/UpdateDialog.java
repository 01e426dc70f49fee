/*
 * Update prompt showing the new version and its notes. Its cancel and update buttons both report
 * to one click listener, which tells them apart by the clicked view. A forced update hides cancel
 * and never dismisses itself.
 */
package com.melrolor.sdk.api.b;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolor.sdk.api.util.ResourceHelper;

public class UpdateDialog extends Dialog {
    private String version;
    private String content;
    private boolean force;
    private View.OnClickListener listener;

    public UpdateDialog(Activity activity, String version, String content, boolean force,
                        View.OnClickListener listener) {
        super(activity, ResourceHelper.getStyle(activity, "gz_dialog"));
        this.version = version;
        this.content = content;
        this.force = force;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayout(getContext(), "gz_dialog_update"));
        // Not cancelable, so the back key cannot skip the prompt.
        setCancelable(false);
        TextView text = (TextView) findViewById(ResourceHelper.getId(getContext(), "gz_tv_update"));
        text.setText("发现新版本 " + version + "\n" + content);
        Button cancelButton = (Button) findViewById(ResourceHelper.getId(getContext(), "gz_btn_cancel"));
        Button updateButton = (Button) findViewById(ResourceHelper.getId(getContext(), "gz_btn_update"));
        // The cancel listener is still attached below, but the button is gone when forced.
        if (force) {
            cancelButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so the listener sees the dialog already
                // closed.
                dismiss();
                listener.onClick(v);
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A forced update stays on screen: there is no way out
                if (!force) {
                    dismiss();
                }
                // Called for every update click, even when the dialog stays open, so a forced
                // prompt can be pressed again.
                listener.onClick(v);
            }
        });
    }
}
