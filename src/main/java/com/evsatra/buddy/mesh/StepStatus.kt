/*
 * Lists the lifecycle states of a plan step. PlanStep serialises them by name, so renaming one
 * makes stored steps reload as PENDING.
 */
package com.evsatra.buddy.mesh

enum class StepStatus { PENDING, RUNNING, DONE, FAILED, SKIPPED, BLOCKED }
