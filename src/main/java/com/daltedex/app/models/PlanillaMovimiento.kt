package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Movimiento de planilla de un trabajador.
 */
data class PlanillaMovimiento(
    @SerializedName("id")         val id: Int,
    @SerializedName("usuario_id") val usuarioId: Int = 0,
    @SerializedName("nombre")     val nombre: String = "",
    @SerializedName("tipo")       val tipo: String = "",
    @SerializedName("monto")      val monto: Double = 0.0,
    @SerializedName("concepto")   val concepto: String = "",
    @SerializedName("fecha")      val fecha: String = "",
    @SerializedName("aplicado")   val aplicado: Boolean = false,
    @SerializedName("de_caja")    val deCaja: Boolean = false
)
