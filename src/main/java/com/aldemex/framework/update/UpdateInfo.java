/*
 * Parsed check response, filled by UpdateParser and read by UpdateAgent.
 */
package com.aldemex.framework.update;

public class UpdateInfo {
    public boolean hasUpdate;
    public String versionName;
    public String updateContent;
    public String url;
}
