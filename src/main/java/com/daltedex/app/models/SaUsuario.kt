package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Usuario de una empresa. */
data class SaUsuario(
    @SerializedName("id") val id: Int,
    @SerializedName("usuario") val usuario: String,
    @SerializedName("nombre") val nombre: String? = null,
    @SerializedName("rol") val rol: String,
    @SerializedName("activo") val activo: Boolean = true
)
