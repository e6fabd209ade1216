/*
 * Flat Gson-mapped summary of one loan for list display, with client, collector, amounts,
 * installment plan, status, start date, balance and next due value.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default. Amounts default to 0.0, numCuotas to 0, estado to "activo" and text
 * fields to null when omitted from a Kotlin constructor call.
 */
data class PrestamoFila(
    @SerializedName("id") val id: Int,
    @SerializedName("num") val num: String? = null,
    @SerializedName("cliente") val cliente: String? = null,
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null,
    @SerializedName("capital") val capital: Double = 0.0,
    @SerializedName("monto_total") val montoTotal: Double = 0.0,
    @SerializedName("monto_cuota") val montoCuota: Double = 0.0,
    @SerializedName("num_cuotas") val numCuotas: Int = 0,
    @SerializedName("modalidad") val modalidad: String? = null,
    @SerializedName("estado") val estado: String = "activo",
    @SerializedName("fecha_inicio") val fechaInicio: String? = null,
    @SerializedName("saldo") val saldo: Double = 0.0,
    @SerializedName("proxima") val proxima: String? = null
)
