/*
 * Daily summary decoded by Gson from snake_case keys: amounts collected and still pending today,
 * client counts, and the per-collector and overdue lists.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Keys absent from the JSON keep these defaults, so both lists can be null rather than empty.
 */
data class PanelResumen(
    @SerializedName("cobrado_hoy") val cobradoHoy: Double = 0.0,
    @SerializedName("falta_hoy") val faltaHoy: Double = 0.0,
    @SerializedName("clientes_total") val clientesTotal: Int = 0,
    @SerializedName("clientes_nuevos_mes") val clientesNuevosMes: Int = 0,
    @SerializedName("cobradores") val cobradores: List<CobradorHoy>? = null,
    @SerializedName("atrasados_total") val atrasadosTotal: Int = 0,
    @SerializedName("atrasados_monto") val atrasadosMonto: Double = 0.0,
    @SerializedName("atrasados") val atrasados: List<Atrasado>? = null
)
