/*
 * Gson-mapped visit or promise event for a loan, where estado selects how etiqueta builds its
 * short display label.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class VisitaInfo(
    @SerializedName("fecha") val fecha: String = "",
    @SerializedName("hora") val hora: String? = null,
    @SerializedName("resultado") val resultado: String = "",
    @SerializedName("resultado_nom") val resultadoNombre: String? = null,
    @SerializedName("promesa_fecha") val promesaFecha: String? = null,
    @SerializedName("nota") val nota: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null,
    // visita | promesa | promesa_hoy | promesa_rota
    @SerializedName("estado") val estado: String = "visita"
) {
    /** Texto de la etiqueta según qué tipo de evento es. */
    val etiqueta: String
        get() {
            // Slices fixed positions, turning yyyy-MM-dd… into dd/MM; a null value or one shorter
            // than ten characters gives an empty string.
            fun corta(iso: String?): String =
                if (iso != null && iso.length >= 10) "${iso.substring(8, 10)}/${iso.substring(5, 7)}" else ""
            // Any other state, including the default visita, shows the result name or Visita plus
            // the short fecha, leaving a trailing space when fecha is empty.
            return when (estado) {
                "promesa" -> "Promesa: paga el ${corta(promesaFecha)}"
                "promesa_hoy" -> "Promesa: paga hoy"
                "promesa_rota" -> "Incumplió la promesa del ${corta(promesaFecha)}"
                else -> "${resultadoNombre ?: "Visita"} ${corta(fecha)}"
            }
        }
}
