package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Totales globales de la página. */
data class TotalesPrestamos(
    @SerializedName("n") val n: Int = 0,
    @SerializedName("nuevos") val nuevos: Int = 0,
    @SerializedName("recurrentes") val recurrentes: Int = 0,
    @SerializedName("capital") val capital: Double = 0.0,
    @SerializedName("cap_nuevos") val capNuevos: Double = 0.0,
    @SerializedName("total") val total: Double = 0.0,
    @SerializedName("interes") val interes: Double = 0.0
)
