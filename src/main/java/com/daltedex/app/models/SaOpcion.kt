package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Opción {clave, nombre}. */
data class SaOpcion(
    @SerializedName("clave")  val clave: String,
    @SerializedName("nombre") val nombre: String
)
