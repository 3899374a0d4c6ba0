/*
 * Possible outcomes of applying one capture to shared-capture mission progress.
 */
package com.solnorel.zianutilities.core.quests

enum class SharedCaptureResult {
    NOT_ACCEPTED,
    PAUSED,
    IGNORED_GENERATION,
    DUPLICATE_POKEMON,
    DUPLICATE_SPECIES,
    ALREADY_COMPLETED,
    ADVANCED,
    COMPLETED,
}
