/*
 * Lists the lifecycle states a task record can be in.
 */
package com.evsatra.buddy.mesh

enum class TaskStatus {
    QUEUED,
    RUNNING,
    WAITING_APPROVAL,
    PAUSED,
    DONE,
    FAILED,
    CANCELLED,
}
