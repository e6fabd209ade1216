package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Solicitud de aprobación de caja.
 */
data class SolicitudCaja(
    @SerializedName("id")             val id: Int,
    @SerializedName("tipo")           val tipo: String,
    @SerializedName("cobrador_id")    val cobradorId: Int = 0,
    @SerializedName("cobrador")       val cobrador: String? = null,
    @SerializedName("descripcion")    val descripcion: String? = null,
    @SerializedName("base_solicitada") val baseSolicitada: Double? = null,
    @SerializedName("creado_en")      val creadoEn: String? = null,
    @SerializedName("es_de_hoy")      val esDeHoy: Boolean = true,
) {
    /** true si es solicitud de reabrir caja */
    val esReabrir get() = tipo == "reabrir_caja"
}
