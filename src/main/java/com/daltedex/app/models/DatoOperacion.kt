/*
 * Carries one labelled value read by Gson, with a non-empty default value and an optional ref.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class DatoOperacion(
    @SerializedName("etiqueta") val etiqueta: String = "",
    @SerializedName("valor") val valor: String = "\u2014",
    @SerializedName("ref") val ref: String? = null
)
