/*
 * Function object that returns the id of a given Subject.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Subject

private object SubjectIdGetter : (Subject) -> String {
    override fun invoke(subject: Subject): String = subject.id
}
