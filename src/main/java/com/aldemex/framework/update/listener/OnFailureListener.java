/*
 * Callback that receives an UpdateError when something fails.
 */
package com.aldemex.framework.update.listener;

import com.aldemex.framework.update.UpdateError;

public interface OnFailureListener {

    void onFailure(UpdateError error);
}
