/*
 * Exposes the parsed UpdateInfo, and update(), which starts the download.
 */
package com.aldemex.framework.update.agent;

import com.aldemex.framework.update.UpdateInfo;

public interface IUpdateAgent {

    UpdateInfo getInfo();

    void update();
}
