/*
 * Request body moving monto from caja_id to destino_id; Gson writes each property under its
 * annotated key, and obs may be null.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class EntregarRequest(
    @SerializedName("caja_id")    val cajaId: Int,
    @SerializedName("destino_id") val destinoId: Int,
    @SerializedName("monto")      val monto: Double,
    @SerializedName("obs")        val obs: String? = null
)
