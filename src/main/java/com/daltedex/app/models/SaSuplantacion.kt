package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Acceso temporal del superadmin dentro de una empresa. */
data class SaSuplantacion(
    @SerializedName("superadmin") val superadmin: String = "",
    @SerializedName("empresa") val empresa: String = "",
    @SerializedName("como") val como: String = "",
    @SerializedName("minutos") val minutos: Int = 240
)
