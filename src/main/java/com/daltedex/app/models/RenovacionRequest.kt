/*
 * Request body written by Gson under snake_case keys; every field must be given except
 * solicitud_id, which is null when left out.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class RenovacionRequest(
    @SerializedName("prestamo_id") val prestamoId: Int,
    @SerializedName("capital") val capital: Double,
    @SerializedName("tasa") val tasa: Double,
    @SerializedName("modalidad") val modalidad: String,
    @SerializedName("num_cuotas") val numCuotas: Int,
    @SerializedName("solicitud_id") val solicitudId: Int? = null,
)
