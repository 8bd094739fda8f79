package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Subject

/**
 * Maps a subject to its id; a single stateless shared instance.
 */
private object SubjectIdGetter : (Subject) -> String {
    override fun invoke(subject: Subject): String = subject.id
}
