/*
 * Request body that pairs a solicitud id with an accion string; base and motivo are optional and
 * default to null.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SolicitudCajaRequest(
    @SerializedName("solicitud_id") val solicitudId: Int,
    @SerializedName("accion")       val accion: String,
    @SerializedName("base")         val base: Double? = null,
    @SerializedName("motivo")       val motivo: String? = null
)
