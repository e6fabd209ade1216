/*
 * Holds money totals mapped from snake_case JSON keys through Gson SerializedName annotations.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to 0.0, so an instance built without arguments reports every total as
 * zero.
 */
data class DineroData(
    @SerializedName("capital_prestado") val capitalPrestado: Double = 0.0,
    @SerializedName("capital_recuperado") val capitalRecuperado: Double = 0.0,
    @SerializedName("capital_en_calle") val capitalEnCalle: Double = 0.0,
    @SerializedName("interes_pactado") val interesPactado: Double = 0.0,
    @SerializedName("interes_cobrado") val interesCobrado: Double = 0.0,
    @SerializedName("interes_por_cobrar") val interesPorCobrar: Double = 0.0,
    @SerializedName("ganancia") val ganancia: Double = 0.0
)
