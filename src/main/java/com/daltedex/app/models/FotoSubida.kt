/*
 * Holds an uploaded photo's campo and ruta, each read by Gson from the JSON key of that name.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class FotoSubida(
    @SerializedName("campo")
    val campo: String,
    @SerializedName("ruta")
    val ruta: String
)
