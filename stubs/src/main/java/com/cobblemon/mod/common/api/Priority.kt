// Stand-in for Cobblemon's event priority: handlers run from HIGHEST to LOWEST.
package com.cobblemon.mod.common.api

enum class Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
