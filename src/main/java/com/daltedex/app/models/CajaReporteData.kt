package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ─── Reportes de caja ───

data class CajaReporteData(
    @SerializedName("vista") val vista: String = "resumen",
    @SerializedName("vistas") val vistas: List<OpcionReporte> = emptyList(),
    @SerializedName("desde") val desde: String = "",
    @SerializedName("hasta") val hasta: String = "",
    @SerializedName("periodo") val periodo: String = "",
    @SerializedName("cobrador_id") val cobradorId: Int = 0,
    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("revision") val revision: String = "",
    @SerializedName("tipos") val tipos: List<OpcionReporte> = emptyList(),
    @SerializedName("cobradores") val cobradores: List<CobradorFiltro> = emptyList(),
    @SerializedName("aviso") val aviso: String = "",
    @SerializedName("grupos") val grupos: List<GrupoCifras> = emptyList(),
    @SerializedName("secciones") val secciones: List<SeccionFilas> = emptyList(),
    @SerializedName("exportable") val exportable: Boolean = false,
)
