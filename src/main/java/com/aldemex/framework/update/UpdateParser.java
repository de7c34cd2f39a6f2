/*
 * Turns the check response JSON into an UpdateInfo, with versionName and updateContent defaulting
 * to empty strings.
 */
package com.aldemex.framework.update;

import com.aldemex.framework.update.inter.IUpdateParser;

import org.json.JSONObject;

public class UpdateParser implements IUpdateParser {

    @Override
    public UpdateInfo parse(String src) throws Exception {
        JSONObject o = new JSONObject(src);
        UpdateInfo info = new UpdateInfo();
        // getBoolean throws when the key is missing or not a boolean; UpdateAgent reports that
        // through setError.
        info.hasUpdate = o.getBoolean("hasUpdate");
        info.versionName = o.optString("versionName");
        info.updateContent = o.optString("updateContent");
        // an update without a download url is malformed
        info.url = info.hasUpdate ? o.getString("url") : o.optString("url");
        return info;
    }
}
