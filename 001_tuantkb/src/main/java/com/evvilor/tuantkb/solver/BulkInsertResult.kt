/*
 * Carries a bulk insert's updated project, inserted assignment ids, skip messages and relocation
 * count.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject

data class BulkInsertResult(
    val project: SchoolProject,
    val insertedAssignmentIds: List<String>,
    val skippedMessages: List<String>,
    val relocationCount: Int
)
