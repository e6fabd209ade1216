package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Opción de cobrador: solo id y nombre. */
data class CobradorOpcion(
    @SerializedName("id")     val id: Int,
    @SerializedName("nombre") val nombre: String,
)
