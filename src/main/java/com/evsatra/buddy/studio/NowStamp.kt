/*
 * Builds a compact, sortable timestamp of the current local time using a fixed US locale.
 */
package com.evsatra.buddy.studio

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun nowStamp(): String {
    val fmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    return fmt.format(Date())
}
