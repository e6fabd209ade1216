package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Una opción del catálogo de roles. */
data class RolOpcion(
    @SerializedName("clave") val clave: String,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("descripcion") val descripcion: String? = null
)
