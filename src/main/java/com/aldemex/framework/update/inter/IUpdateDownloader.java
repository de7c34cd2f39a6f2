/*
 * Contract for downloading a URL into a target file through a download agent.
 */
package com.aldemex.framework.update.inter;

import com.aldemex.framework.update.agent.IDownloadAgent;

import java.io.File;

public interface IUpdateDownloader {
    void download(IDownloadAgent agent, String url, File targetFile);
}
