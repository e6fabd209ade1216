/*
 * Builds the first day of the current month as "yyyy-MM-dd", using the device's default calendar,
 * time zone and locale.
 */
package com.daltedex.app.viewmodel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Primer dia del mes actual ("yyyy-MM-dd"). */
fun inicioDeMes(): String {
    val c = Calendar.getInstance()
    c.set(Calendar.DAY_OF_MONTH, 1)
    return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.time)
}
