package com.evvilor.tuantkb

import java.time.format.DateTimeFormatter

/**
 * Day first, then month, four-digit year and a 24-hour clock with seconds.
 */
private val VIETNAMESE_DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
