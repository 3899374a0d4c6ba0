// Stand-in for Cobblemon's moves: a move's template (its name), a known move and the four-move set.
package com.cobblemon.mod.common.api.moves

class MoveTemplate(val name: String)

class Move(val template: MoveTemplate)

class MoveSet {
    var moves: List<Move> = emptyList()
        internal set
}
