/*
 * Carries the terms of a loan as a JSON body built by Gson, with each key taken from the
 * SerializedName annotation on its property.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * clienteId defaults to 0 and esquema to "cuotas". cobradorId and solicitudId stay null unless
 * given, so Gson's default settings leave them out.
 */
data class NuevoPrestamoRequest(
    @SerializedName("cliente_id") val clienteId: Int = 0,
    @SerializedName("capital") val capital: Double,
    @SerializedName("tasa_interes") val tasaInteres: Double,
    @SerializedName("num_cuotas") val numCuotas: Int,
    @SerializedName("modalidad") val modalidad: String,
    @SerializedName("fecha_inicio") val fechaInicio: String,
    @SerializedName("esquema") val esquema: String = "cuotas",
    @SerializedName("cobrador_id") val cobradorId: Int? = null,
    @SerializedName("solicitud_id") val solicitudId: Int? = null
)
