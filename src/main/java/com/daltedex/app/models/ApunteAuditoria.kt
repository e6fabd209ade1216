package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── Auditoría ──────────────────────────────────────────────────────────────────
data class ApunteAuditoria(
    @SerializedName("fecha")    val fecha: String = "",
    @SerializedName("accion")   val accion: String = "",
    @SerializedName("usuario")  val usuario: String = "",
    @SerializedName("origen")   val origen: String = "",
    @SerializedName("detalle")  val detalle: String = ""
)
