/*
 * Holds billing filters; activos is true when any field differs from its default, anulados
 * included.
 */
package com.daltedex.app.viewmodel

data class SaFiltrosFacturacion(
    val empresa: Int = 0,
    val desde: String = "",
    val hasta: String = "",
    val metodo: String = "",
    val anulados: Boolean = false
) {
    val activos: Boolean get() = empresa > 0 || desde.isNotBlank() || hasta.isNotBlank() || metodo.isNotBlank() || anulados
}
