/*
 * Carries a decision and optional nota on a caja difference, serialized by Gson.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class DiferenciaRequest(
    @SerializedName("caja_id") val cajaId: Int,
    @SerializedName("decision") val decision: String,
    @SerializedName("nota") val nota: String? = null
)
