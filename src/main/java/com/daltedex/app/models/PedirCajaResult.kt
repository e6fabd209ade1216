/*
 * Gson-decoded reply naming an incident, its type (defaulting to abrir_caja), when it was
 * requested, and whether it was flagged as a duplicate.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class PedirCajaResult(
    @SerializedName("incidencia_id") val incidenciaId: Int = 0,
    @SerializedName("tipo") val tipo: String = "abrir_caja",
    @SerializedName("pedido_en") val pedidoEn: String? = null,
    @SerializedName("duplicado") val duplicado: Boolean = false
)
