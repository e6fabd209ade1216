/*
 * Gson-serialized body for paying one installment, named by cuota_id, of a loan.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only the ids and monto must be given; metodo defaults to efectivo and referencia to null.
 */
data class PagoRequest(
    @SerializedName("prestamo_id") val prestamoId: Int,
    @SerializedName("cuota_id") val cuotaId:     Int,
    @SerializedName("monto") val monto:         Double,
    @SerializedName("metodo") val metodo:        String = "efectivo",
    @SerializedName("referencia") val referencia:    String? = null,
)
