/*
 * Gson maps each JSON key named in @SerializedName onto one row of collected payments per metodo.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class MetodoCobrado(
    @SerializedName("metodo")
    val metodo: String = "",
    @SerializedName("nombre")
    val nombre: String = "",
    @SerializedName("n")
    val n: Int = 0,
    @SerializedName("total")
    val total: Double = 0.0,
    @SerializedName("es_efectivo")
    val esEfectivo: Boolean = false
)
