package com.evsatra.buddy.engine

import org.json.JSONObject

/** A reply from the engine: a JSON body or a failure. */
sealed class EngineReply {
    data class Ok(val body: JSONObject) : EngineReply()
    /**
     * Status defaults to 0 when the failure carries no code.
     */
    data class Failed(val message: String, val status: Int = 0) : EngineReply()
}
