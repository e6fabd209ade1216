package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * La comparación de un indicador contra su período anterior.
 */
data class Tendencia(
    @SerializedName("texto") val texto: String = "",
    @SerializedName("direccion") val direccion: String = "igual"
)
