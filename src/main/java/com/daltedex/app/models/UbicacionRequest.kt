/*
 * Gson body sending latitud and longitud doubles for the client cliente_id.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class UbicacionRequest(
    @SerializedName("cliente_id") val clienteId: Int,
    @SerializedName("latitud") val latitud: Double,
    @SerializedName("longitud") val longitud: Double
)
