package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Operación de caja con sus datos, avisos, secciones y auditoría. */
data class OperacionCaja(
    @SerializedName("ref")       val ref:       String = "",
    @SerializedName("tipo")      val tipo:      String = "",
    @SerializedName("titulo")    val titulo:    String = "",
    @SerializedName("subtitulo") val subtitulo: String = "",
    @SerializedName("estado")    val estado:    String = "",
    @SerializedName("tono")      val tono:      String = "",
    @SerializedName("monto")     val monto:     Double? = null,
    @SerializedName("datos")     val datos:     List<DatoOperacion> = emptyList(),
    @SerializedName("avisos")    val avisos:    List<String> = emptyList(),
    @SerializedName("secciones") val secciones: List<SeccionFilas> = emptyList(),
    @SerializedName("auditoria") val auditoria: List<ApunteAuditoria> = emptyList(),
    @SerializedName("ver_auditoria") val verAuditoria: Boolean = false,
)
