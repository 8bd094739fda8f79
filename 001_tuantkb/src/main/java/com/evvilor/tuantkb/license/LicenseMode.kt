/*
 * The license states, including active and expired trial.
 */
package com.evvilor.tuantkb.license

enum class LicenseMode { ACTIVATED, TRIAL, TRIAL_EXPIRED, NOT_ACTIVATED }
