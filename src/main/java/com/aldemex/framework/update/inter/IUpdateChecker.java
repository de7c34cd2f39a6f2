/*
 * Contract for running an update check against a URL through a check agent.
 */
package com.aldemex.framework.update.inter;

import com.aldemex.framework.update.agent.ICheckAgent;

public interface IUpdateChecker {

    void check(ICheckAgent agent, String url);
}
