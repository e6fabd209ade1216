/*
 * Gson-mapped billing report made of KPI totals, per-month rows, and one page of payments with
 * paging counters, plus a company list and a list of payment-day values.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * The defaults describe an empty result shown as page 1 of 1, and diasPago falls back to eight day
 * counts running from 0 to 365.
 */
data class SaFacturacion(
    @SerializedName("kpi") val kpi: SaKpiFacturacion = SaKpiFacturacion(),
    @SerializedName("por_mes") val porMes: List<SaMesFacturacion> = listOf(),
    @SerializedName("pagos") val pagos: List<SaPagoFacturacion> = listOf(),
    @SerializedName("total_registros") val totalRegistros: Int = 0,
    @SerializedName("total_filtrado") val totalFiltrado: Double = 0.0,
    @SerializedName("pagina") val pagina: Int = 1,
    @SerializedName("paginas") val paginas: Int = 1,
    @SerializedName("empresas") val empresas: List<SaEmpresaMini> = listOf(),
    @SerializedName("dias_pago") val diasPago: List<Int> = listOf(0, 7, 15, 30, 60, 90, 180, 365)
)
