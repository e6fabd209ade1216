/*
 * Describes one overdue loan as Gson reads it from JSON, using the snake_case keys in each
 * @SerializedName and nesting the last notice and a payment offer as their own types.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only prestamoId has no default; telefono, cobrador, ultimoAviso and oferta may be null, and a
 * Kotlin call that omits tramo gets recordatorio.
 */
data class Moroso(
    @SerializedName("prestamo_id")
    val prestamoId: Int,
    @SerializedName("cliente_id")
    val clienteId: Int = 0,
    @SerializedName("cliente")
    val cliente: String = "",
    @SerializedName("telefono")
    val telefono: String? = null,
    @SerializedName("cobrador")
    val cobrador: String? = null,
    @SerializedName("monto_cuota")
    val montoCuota: Double = 0.0,
    @SerializedName("vencido")
    val vencido: Double = 0.0,
    @SerializedName("cuotas_vencidas")
    val cuotasVencidas: Int = 0,
    @SerializedName("dias_atraso")
    val diasAtraso: Int = 0,
    @SerializedName("tramo")
    val tramo: String = "recordatorio",
    @SerializedName("ultimo_aviso")
    val ultimoAviso: AvisoCobranza? = null,
    @SerializedName("deuda")
    val deuda: Double = 0.0,
    @SerializedName("oferta")
    val oferta: OfertaPago? = null
)
