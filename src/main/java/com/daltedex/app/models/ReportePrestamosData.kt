package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Datos completos del reporte de préstamos. */
data class ReportePrestamosData(
    @SerializedName("desde") val desde: String = "",
    @SerializedName("hasta") val hasta: String = "",
    @SerializedName("rapido") val rapido: String = "",
    @SerializedName("periodo") val periodo: String = "",
    @SerializedName("base") val base: String = "registro",
    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("cobrador_id") val cobradorId: Int = 0,
    @SerializedName("totales") val totales: TotalesPrestamos = TotalesPrestamos(),
    @SerializedName("por_dia") val porDia: List<GrupoPrestamos> = emptyList(),
    @SerializedName("por_cobrador") val porCobrador: List<GrupoPrestamos> = emptyList(),
    @SerializedName("filas") val filas: List<PrestamoReporte> = emptyList(),
    @SerializedName("cobradores") val cobradores: List<CobradorFiltro> = emptyList(),
    @SerializedName("puede_exportar") val puedeExportar: Boolean = false,
)
