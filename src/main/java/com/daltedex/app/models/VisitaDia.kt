/*
 * Gson-mapped row for one visit listed for a day, tied to a loan by prestamo_id; every parameter
 * has a default, so missing JSON keys keep these values.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class VisitaDia(
    @SerializedName("prestamo_id") val prestamoId: Int = 0,
    @SerializedName("prestamo_num") val prestamoNum: String? = null,
    @SerializedName("cliente") val cliente: String = "",
    @SerializedName("hora") val hora: String? = null,
    @SerializedName("resultado") val resultado: String = "",
    @SerializedName("resultado_nom") val resultadoNombre: String? = null,
    @SerializedName("promesa_fecha") val promesaFecha: String? = null,
    @SerializedName("nota") val nota: String? = null
)
