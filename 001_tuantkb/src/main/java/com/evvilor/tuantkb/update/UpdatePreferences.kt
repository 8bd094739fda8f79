/*
 * Persists the automatic update check setting in the per-user Java preferences store, reading and
 * writing it on each access without keeping a copy.
 */
package com.evvilor.tuantkb.update

import java.util.prefs.Preferences

class UpdatePreferences {
    private val preferences: Preferences = Preferences.userRoot().node("com/evvilor/tuantkb")

    var automaticCheck: Boolean
        get() = preferences.getBoolean("automaticUpdateCheck", true)
        set(value) {
            preferences.putBoolean("automaticUpdateCheck", value)
        }
}
