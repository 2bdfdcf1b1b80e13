/*
 * Lifecycle states shared by tasks and groups; only INIT allows starting.
 */
package net.vallara.common.task;

public enum TaskState {
    INIT,
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELED
}
