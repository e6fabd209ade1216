/*
 * Gson-mapped reply for a recorded visit, returning its visita_id with the loan, result and
 * promise fields; every field has a default, so missing keys read as zero or null.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class VisitaResult(
    @SerializedName("visita_id") val visitaId: Int = 0,
    @SerializedName("prestamo_id") val prestamoId: Int = 0,
    @SerializedName("fecha") val fecha: String? = null,
    @SerializedName("resultado") val resultado: String? = null,
    @SerializedName("resultado_nom") val resultadoNombre: String? = null,
    @SerializedName("promesa_fecha") val promesaFecha: String? = null,
    @SerializedName("nota") val nota: String? = null
)
