/*
 * Formats amounts as soles with US separators and reorders ISO-style date strings for display.
 */
package com.daltedex.app.core

import java.util.Locale

/** S/ con 2 decimales y miles → "S/ 134,446.00". */
fun dineroExacto(valor: Double): String =
    String.format(Locale.US, "S/ %,.2f", valor)

/** S/ compacto sin decimales → "S/ 45,230". */
fun dineroCorto(valor: Double): String =
    String.format(Locale.US, "S/ %,.0f", valor)

/** "aaaa-mm-dd" → "dd/mm/aaaa". */
fun fechaPeru(iso: String?): String {
    // Null, blank or short input comes back unchanged, with null returned as empty, so the
    // substrings below never go out of range.
    if (iso.isNullOrBlank() || iso.length < 10) return iso.orEmpty()
    return "${iso.substring(8, 10)}/${iso.substring(5, 7)}/${iso.substring(0, 4)}"
}
