/*
 * Holds one labeled report figure whose numeric valor may be null, with an optional texto beside
 * it.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CifraReporte(
    @SerializedName("etiqueta") val etiqueta: String = "",
    @SerializedName("valor") val valor: Double? = null, // number | null
    @SerializedName("texto") val texto: String? = null,
    @SerializedName("sub") val sub: String = "",
    @SerializedName("tono") val tono: String = "",
)
