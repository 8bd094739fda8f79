/*
 * Describes a previewed manual move: the planned placement moves, blocking errors and repair side
 * effects.
 */
package com.evvilor.tuantkb.solver

data class ManualMovePreview(
    val moves: List<PlacementMove>,
    val errors: List<String>,
    val constraintChanges: ManualConstraintChanges = ManualConstraintChanges(),
    val ejectedPlacementIds: Set<String> = emptySet(),
    val repairMessages: List<String> = emptyList()
) {
    val canApply: Boolean get() = moves.isNotEmpty() && errors.isEmpty()
    /**
     * Exactly two moves count as a swap, and three or more count as a chain.
     */
    val isSwap: Boolean get() = moves.size == 2
    val isChain: Boolean get() = moves.size > 2
    val requiresRepair: Boolean get() = ejectedPlacementIds.isNotEmpty()
}
