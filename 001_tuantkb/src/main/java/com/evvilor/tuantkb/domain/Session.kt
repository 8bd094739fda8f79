package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/** Buổi học. */
@Serializable
enum class Session { MORNING, AFTERNOON }
