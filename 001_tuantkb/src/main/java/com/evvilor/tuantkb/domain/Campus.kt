package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to these defaults, so absent campus data becomes "main".
 */
@Serializable
data class Campus(
    val id: String = "main", val name: String = "Cơ sở chính",
)
