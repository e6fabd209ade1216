/*
 * Gson-mapped record of one payment against prestamo_id, with nullable fields for date, client and
 * payment-method details the server may omit.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * esEfectivo defaults to true, so a payment built in code without it counts as cash.
 */
data class UltimoPago(
    @SerializedName("id") val id: Int,
    @SerializedName("fecha_pago") val fechaPago: String?,
    @SerializedName("monto") val monto: Double,
    @SerializedName("cliente") val cliente: String?,
    @SerializedName("prestamo_id") val prestamoId: Int,
    @SerializedName("cobrador") val cobrador: String? = null,
    @SerializedName("hora") val hora: String? = null,
    @SerializedName("metodo") val metodo: String? = null,
    @SerializedName("nombre_metodo") val nombreMetodo: String? = null,
    @SerializedName("referencia") val referencia: String? = null,
    @SerializedName("es_efectivo") val esEfectivo: Boolean = true
)
