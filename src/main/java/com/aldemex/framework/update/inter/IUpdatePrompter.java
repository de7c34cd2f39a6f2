/*
 * Contract for showing an update prompt, given the update agent to work with.
 */
package com.aldemex.framework.update.inter;

import com.aldemex.framework.update.agent.IUpdateAgent;

public interface IUpdatePrompter {
    void prompt(IUpdateAgent agent);
}
