/*
 * Function object that returns the id of a given SchoolClass.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolClass

internal object SchoolClassIdGetter : (SchoolClass) -> String {
    override fun invoke(sc: SchoolClass): String = sc.id
}
