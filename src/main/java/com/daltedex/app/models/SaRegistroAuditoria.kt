package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ═══ Auditoría ═══
data class SaRegistroAuditoria(
    @SerializedName("id") val id: Int,
    @SerializedName("fecha") val fecha: String? = null,
    @SerializedName("empresa") val empresa: String? = null,
    @SerializedName("usuario") val usuario: String? = null,
    @SerializedName("accion") val accion: String = "",
    @SerializedName("entidad") val entidad: String? = null,
    @SerializedName("detalle") val detalle: String? = null,
    @SerializedName("ip") val ip: String? = null,
)
