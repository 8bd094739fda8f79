/*
 * Holds a machine's license code, where it came from, and codes it also accepts.
 */
package com.evvilor.tuantkb.license

data class MachineIdentity(
    val code: String,
    val source: String,
    val compatibleCodes: Set<String> = setOf(code)
)
