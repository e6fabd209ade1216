package com.daltedex.app.core

/**
 * Un cobro pendiente de enviar.
 */
data class CobroPendiente(
    val uid: String,
    val usuarioId: Int,
    val empresaId: Int,
    val prestamoId: Int,
    val cliente: String,
    val monto: Double,
    val metodo: String,
    val referencia: String?,
    val cobradoEn: String,
    val error: String? = null
)
