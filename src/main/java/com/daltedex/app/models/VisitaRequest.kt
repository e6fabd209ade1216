/*
 * Body sent to record a visit; nota defaults to empty, and Gson's default serializer leaves out a
 * null promesaFecha.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class VisitaRequest(
    @SerializedName("prestamo_id") val prestamoId: Int,
    @SerializedName("resultado") val resultado: String,
    @SerializedName("nota") val nota: String = "",
    @SerializedName("promesa_fecha") val promesaFecha: String? = null
)
