/*
 * Request body for a disbursement from a caja, written by Gson with snake_case keys.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class DesembolsoRequest(
    @SerializedName("caja_id") val cajaId: Int,
    @SerializedName("prestamo_id") val prestamoId: Int? = null,
    @SerializedName("monto") val monto: Double,
    @SerializedName("concepto") val concepto: String = ""
)
