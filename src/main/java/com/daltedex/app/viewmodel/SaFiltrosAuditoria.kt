/*
 * Holds audit filters; activos is true when any text is non-blank or empresa is positive.
 */
package com.daltedex.app.viewmodel

data class SaFiltrosAuditoria(
    val texto: String = "",
    val accion: String = "",
    val empresa: Int = 0,
    val desde: String = "",
    val hasta: String = ""
) {
    val activos: Boolean get() = texto.isNotBlank() || accion.isNotBlank() || empresa > 0 || desde.isNotBlank() || hasta.isNotBlank()
}
