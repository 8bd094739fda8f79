/*
 * Turns a time limit and start time into a no-argument predicate, passing both to
 * BasicTimetableSolver.expired on each call.
 */
package com.evvilor.tuantkb.solver

internal class PolishedExpiredReference(
    private val maxDurationMillis: Long,
    private val started: Long
) : () -> Boolean {
    override fun invoke(): Boolean {
        return BasicTimetableSolver.expired(maxDurationMillis, started)
    }
}
