package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── Avisos de Oficina ──

data class AvisoOficina(
    @SerializedName("id") val id: Int,
    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("tipo_nom") val tipoNombre: String = "",
    @SerializedName("descripcion") val descripcion: String = "",
    @SerializedName("estado") val estado: String = "abierta",
    @SerializedName("abierta") val abierta: Boolean = true,
    @SerializedName("respuesta") val respuesta: String? = null,
    @SerializedName("resuelta_por") val resueltaPor: String? = null,
    @SerializedName("resuelta_en") val resueltaEn: String? = null,
    @SerializedName("cliente") val cliente: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null,
    @SerializedName("prestamo_id") val prestamoId: Int? = null,
    @SerializedName("creado_en") val creadoEn: String? = null
)
