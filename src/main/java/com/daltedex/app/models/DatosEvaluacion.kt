/*
 * Holds evaluation counts and amounts that Gson reads from snake_case JSON keys.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class DatosEvaluacion(
    @SerializedName("prestamos") val prestamos: Int = 0,
    @SerializedName("pagados") val pagados: Int = 0,
    @SerializedName("activos") val activos: Int = 0,
    @SerializedName("cuotas_evaluadas") val cuotasEvaluadas: Int = 0,
    @SerializedName("puntualidad") val puntualidad: Int? = null,
    @SerializedName("atraso_max") val atrasoMax: Int = 0,
    @SerializedName("vencido") val vencido: Double = 0.0,
    @SerializedName("deuda") val deuda: Double = 0.0
)
