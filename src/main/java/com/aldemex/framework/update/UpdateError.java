/*
 * Checked exception whose message describes a check, parse or download failure.
 */
package com.aldemex.framework.update;

public class UpdateError extends Exception {

    public UpdateError(String message) {
        super(message);
    }
}
