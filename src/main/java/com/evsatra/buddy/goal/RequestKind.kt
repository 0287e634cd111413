package com.evsatra.buddy.goal

/** How a request should be handled. */
enum class RequestKind { ANSWER, TASK, CLARIFY }
