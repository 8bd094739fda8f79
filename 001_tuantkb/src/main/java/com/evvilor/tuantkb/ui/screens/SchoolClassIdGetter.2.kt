package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolClass

/**
 * Maps a class to its id; a single stateless shared instance.
 */
private object SchoolClassIdGetter : (SchoolClass) -> String {
    override fun invoke(schoolClass: SchoolClass): String = schoolClass.id
}
