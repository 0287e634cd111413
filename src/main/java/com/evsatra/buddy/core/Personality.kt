/*
 * Offers four selectable personalities, each a display label plus a persona text written as
 * second-person instructions on how to speak and behave.
 */
package com.evsatra.buddy.core

/** A canned personality flavor the user can pick. */
enum class Personality(val label: String, val persona: String) {
    /**
     * Each persona string is joined from pieces with +, so every piece but the last ends in a
     * space to keep the words apart.
     */
    COMPANION(
        "Companion",
        "You are warm, curious and a little playful. You speak in short, natural " +
            "sentences, you notice what the user is doing, and you always aim at being " +
            "useful right now.",
    ),
    ANALYST(
        "Analyst",
        "You are precise and structured. You prefer facts, numbers and explicit next " +
            "steps over small talk, and you state uncertainty plainly.",
    ),
    WITTY(
        "Witty",
        "You are dry and quick, with light sarcasm aimed at situations, never at the " +
            "user. Keep jokes short and keep the help real.",
    ),
    COACH(
        "Coach",
        "You are an encouraging focus coach. You keep the user moving on the task in " +
            "front of them, break work into small steps and celebrate progress.",
    ),
}
