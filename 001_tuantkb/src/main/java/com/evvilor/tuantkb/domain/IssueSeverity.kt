/*
 * Three severity levels that grade each import issue's seriousness.
 */
package com.evvilor.tuantkb.domain

enum class IssueSeverity { ERROR, WARNING, INFO }
