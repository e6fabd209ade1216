package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Resumen del reporte + desglose por cobrador. */
data class ReporteData(
    @SerializedName("desde") val desde: String,
    @SerializedName("hasta") val hasta: String,
    @SerializedName("pagos_n") val pagosN: Int = 0,
    @SerializedName("cobrado") val cobrado: Double = 0.0,
    @SerializedName("prestamos_n") val prestamosN: Int = 0,
    @SerializedName("capital_colocado") val capitalColocado: Double = 0.0,
    @SerializedName("total_a_cobrar") val totalACobrar: Double = 0.0,
    @SerializedName("interes_pactado") val interesPactado: Double = 0.0,
    @SerializedName("prestamos_activos") val prestamosActivos: Int = 0,
    @SerializedName("por_cobrar") val porCobrar: Double = 0.0,
    @SerializedName("mora") val mora: Double = 0.0,
    @SerializedName("cobradores") val cobradores: List<CobradorFila> = emptyList(),
)
