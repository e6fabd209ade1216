package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Un tipo de aviso posible. */
data class TipoAviso(
    @SerializedName("clave") val clave: String = "",
    @SerializedName("nombre") val nombre: String = ""
)
