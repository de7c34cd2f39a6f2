/*
 * Shows the update held by the agent as a dialog with the new version name and its change text.
 * The positive button starts the update through the same agent, and the negative button only
 * closes the dialog.
 */
package com.aldemex.imservice.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.aldemex.framework.update.UpdateInfo;
import com.aldemex.framework.update.agent.IUpdateAgent;
import com.aldemex.framework.update.inter.IUpdatePrompter;

public class VKIMUpdaatePrompter implements IUpdatePrompter {
    private final Context mContext;

    public VKIMUpdaatePrompter(Context context) {
        mContext = context;
    }

    @Override
    public void prompt(final IUpdateAgent agent) {
        // The info is read once when prompt is called, and the dialog shows that snapshot.
        UpdateInfo info = agent.getInfo();
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本 " + info.versionName)
                .setMessage(info.updateContent)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agent.update();
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
