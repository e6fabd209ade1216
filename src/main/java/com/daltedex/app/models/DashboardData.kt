/*
 * Holds the dashboard summary that Gson reads from JSON, mapping each snake_case key to a
 * camelCase property through @SerializedName. Counts and money totals default to zero, lists to
 * empty and the two state sections to fresh empty instances, so an absent key still gives a usable
 * value. The optional sections and text fields default to null instead.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor that Gson can call,
 * which keeps these defaults for keys missing from the JSON.
 */
data class DashboardData(
    @SerializedName("clientes") val clientes: Int = 0,
    @SerializedName("prestamos") val prestamos: Int = 0,
    @SerializedName("cobrado_hoy") val cobradoHoy: Double = 0.0,
    @SerializedName("pendientes") val pendientes: Int = 0,
    @SerializedName("vencidos") val vencidos: Int = 0,
    @SerializedName("cartera") val cartera: Double = 0.0,
    @SerializedName("progreso") val progreso: Double = 0.0,
    @SerializedName("ultimos_pagos") val ultimosPagos: List<UltimoPago> = emptyList(),
    @SerializedName("cobros_meses") val cobrosMeses: List<PuntoMes> = emptyList(),
    @SerializedName("prestamos_estado") val prestamosEstado: PrestamosEstado = PrestamosEstado(),
    @SerializedName("cuotas_estado") val cuotasEstado: CuotasEstado = CuotasEstado(),
    @SerializedName("serie_cobros") val serieCobros: List<Double> = emptyList(),
    @SerializedName("kpi_dia") val kpiDia: List<KpiDia> = emptyList(),
    @SerializedName("kpi_cartera") val kpiCartera: List<KpiTile> = emptyList(),
    @SerializedName("kpi_riesgo") val kpiRiesgo: List<KpiTile> = emptyList(),
    @SerializedName("dinero") val dinero: DineroData? = null,
    @SerializedName("panel") val panel: PanelResumen? = null,
    @SerializedName("titular") val titular: String? = null,
    @SerializedName("cobrado_total") val cobradoTotal: Double = 0.0,
    @SerializedName("saldo") val saldo: SaldoData? = null,
    @SerializedName("hoy") val hoy: String? = null
)
