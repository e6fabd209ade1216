package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Tema de colores. */
data class SaTema(
    @SerializedName("clave") val clave: String,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("color") val color: String,
    @SerializedName("color2") val color2: String
)
