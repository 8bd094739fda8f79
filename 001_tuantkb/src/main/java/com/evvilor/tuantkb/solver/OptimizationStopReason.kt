/*
 * Names why an optimization run stopped, from reaching targets to cancellation.
 */
package com.evvilor.tuantkb.solver

enum class OptimizationStopReason {
    TARGET_REACHED,
    CONVERGED,
    TIME_LIMIT,
    CANCELLED,
    ITERATION_LIMIT
}
