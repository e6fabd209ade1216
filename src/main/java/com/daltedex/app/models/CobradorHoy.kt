package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Resumen de un cobrador del día.
 */
data class CobradorHoy(
    @SerializedName("id")        val id: Int = 0,
    @SerializedName("nombre")    val nombre: String = "",
    @SerializedName("cobrado_hoy") val cobradoHoy: Double = 0.0,
    @SerializedName("falta_hoy") val faltaHoy: Double = 0.0,
    @SerializedName("avance")    val avance: Int = 0,
    @SerializedName("clientes")  val clientes: Int = 0,
    @SerializedName("atrasados") val atrasados: Int = 0,
)
