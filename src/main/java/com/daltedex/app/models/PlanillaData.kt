package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Datos de planilla del mes.
 */
data class PlanillaData(
    @SerializedName("periodo")        val periodo: String = "",
    @SerializedName("nombre_mes")     val nombreMes: String = "",
    @SerializedName("calculada")      val calculada: Boolean = false,
    @SerializedName("total_neto")     val totalNeto: Double = 0.0,
    @SerializedName("total_pagado")   val totalPagado: Double = 0.0,
    @SerializedName("total_pendiente")val totalPendiente: Double = 0.0,
    @SerializedName("lineas")         val lineas: List<PlanillaLinea> = emptyList(),
    @SerializedName("trabajadores")   val trabajadores: List<PlanillaTrabajador> = emptyList(),
    @SerializedName("cajas")          val cajas: List<CajaAbierta> = emptyList(),
    @SerializedName("movimientos")    val movimientos: List<PlanillaMovimiento> = emptyList()
)
