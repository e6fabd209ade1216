/*
 * Carries one KPI record that Gson maps from JSON keys matching each property name; every property
 * has a Kotlin default, so a no-arg constructor exists for Gson.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class KpiDia(
    @SerializedName("etiqueta") val etiqueta: String = "",
    @SerializedName("pie") val pie: String? = null,
    @SerializedName("valor") val valor: Double = 0.0,
    @SerializedName("ayer") val ayer: Double = 0.0,
    @SerializedName("tendencia") val tendencia: Tendencia = Tendencia(),
    @SerializedName("serie") val serie: List<Double> = emptyList(),
)
