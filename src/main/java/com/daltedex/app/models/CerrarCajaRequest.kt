/*
 * Request body for closing a cash box: its id, the counted amount, an optional note and an
 * optional delivered amount.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CerrarCajaRequest(
    @SerializedName("caja_id") val cajaId: Int,
    @SerializedName("contado") val contado: Double,
    @SerializedName("nota") val nota: String? = null,
    @SerializedName("entregado") val entregado: Double? = null,
)
