package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Fila del informe de préstamos.
 */
data class PrestamoReporte(
    @SerializedName("id")        val id: Int,
    @SerializedName("numero")    val numero: String = "",
    @SerializedName("creado_en") val creadoEn: String? = null,
    @SerializedName("fecha_inicio") val fechaInicio: String? = null,
    @SerializedName("cliente")   val cliente: String? = null,
    @SerializedName("nuevo")     val nuevo: Boolean = false,
    @SerializedName("capital")      val capital: Double = 0.0,
    @SerializedName("monto_total")  val montoTotal: Double = 0.0,
    @SerializedName("num_cuotas")   val numCuotas: Int = 0,
    @SerializedName("modalidad") val modalidad: String? = null,
    @SerializedName("cobrador")  val cobrador: String? = null,
    @SerializedName("estado")    val estado: String? = null
)
