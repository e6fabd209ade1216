/*
 * One labelled amount per entry: label is required, monto defaults to 0.0.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class PuntoMes(
    @SerializedName("label") val label: String,
    @SerializedName("monto") val monto: Double = 0.0,
)
