package com.solnorel.zianutilities.neoforge.generation

import com.solnorel.zianutilities.core.generation.Generation
import com.solnorel.zianutilities.core.generation.SpawnDecision

object GenerationEnforcement {
    /**
     * A species is denied only when it has generations and none of them is enabled; an unlabelled
     * species is allowed.
     */
    @JvmStatic
    fun decide(generations: Set<Generation>, state: GenerationState): SpawnDecision =
        if (generations.isEmpty() || generations.any { it in state.enabled }) SpawnDecision.Allow
        else SpawnDecision.Deny("GENERATION_DISABLED")
}
