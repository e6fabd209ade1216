/*
 * Three integer counts, keyed activo, pagado and cancelado, each defaulting to zero.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class PrestamosEstado(
    @SerializedName("activo") val activo: Int = 0,
    @SerializedName("pagado") val pagado: Int = 0,
    @SerializedName("cancelado") val cancelado: Int = 0
)
