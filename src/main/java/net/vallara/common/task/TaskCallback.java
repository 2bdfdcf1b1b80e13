/*
 * Receives one task's outcome, either success or failure with its error.
 */
package net.vallara.common.task;

import net.vallara.common.utils.ErrorInfo;

public interface TaskCallback {
    void onSuccess();
    void onFailure(ErrorInfo error);
}
