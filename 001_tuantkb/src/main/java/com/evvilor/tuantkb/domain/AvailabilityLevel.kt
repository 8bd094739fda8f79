/*
 * Serializable three-level availability scale, declared in the order unavailable, avoid, prefer.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AvailabilityLevel { UNAVAILABLE, AVOID, PREFER }
