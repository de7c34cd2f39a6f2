/*
 * Receives an update check's outcome: the raw response text or an error.
 */
package com.aldemex.framework.update.agent;

import com.aldemex.framework.update.UpdateError;

public interface ICheckAgent {

    void setInfo(String source);

    void setError(UpdateError error);
}
