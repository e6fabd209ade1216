/*
 * Gson-serialized body for a new solicitud.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * tasa and motivo default to null; clienteId, monto, modalidad and numCuotas must be given.
 */
data class NuevaSolicitudRequest(
    @SerializedName("cliente_id") val clienteId: Int,
    @SerializedName("monto")      val monto: Double,
    @SerializedName("modalidad")  val modalidad: String,
    @SerializedName("num_cuotas") val numCuotas: Int,
    @SerializedName("tasa")       val tasa: Double? = null,
    @SerializedName("motivo")     val motivo: String? = null
)
