/*
 * One label and value pair of a report; valor stays null when the JSON omits it.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class ParReporte(
    @SerializedName("etiqueta") val etiqueta: String = "",
    @SerializedName("valor") val valor: Double? = null
)
