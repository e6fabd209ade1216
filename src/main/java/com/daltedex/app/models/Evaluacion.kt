/*
 * Holds an evaluation read from JSON, with a puntaje, a semaforo label, a suggested amount,
 * motivos and datos; every parameter has a default, so Kotlin generates a no-argument constructor.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class Evaluacion(
    @SerializedName("puntaje")        val puntaje: Int? = null,
    @SerializedName("semaforo")       val semaforo: String = "nuevo",
    @SerializedName("etiqueta")       val etiqueta: String = "",
    @SerializedName("monto_sugerido") val montoSugerido: Double? = null,
    @SerializedName("motivos")        val motivos: List<MotivoEvaluacion> = emptyList(),
    @SerializedName("datos")          val datos: DatosEvaluacion = DatosEvaluacion()
)
