/*
 * Holds one collected payment read from JSON through Gson, with each property bound to a
 * snake_case key.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Each parameter has a default, so esEfectivo is true and metodo, nombreMetodo and hora are empty
 * unless a value is given.
 */
data class CobroHistorial(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("cliente") val cliente: String? = null,
    @SerializedName("cliente_id") val clienteId: Int = 0,
    @SerializedName("prestamo_id") val prestamoId: Int = 0,
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("monto") val monto: Double = 0.0,
    @SerializedName("metodo") val metodo: String = "",
    @SerializedName("nombre_metodo") val nombreMetodo: String = "",
    @SerializedName("referencia") val referencia: String? = null,
    @SerializedName("es_efectivo") val esEfectivo: Boolean = true,
    @SerializedName("hora") val hora: String = ""
)
