/*
 * Holds the server's reply after an incident is filed: its new id, type name and state.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class IncidenciaResult(
    @SerializedName("incidencia_id") val incidenciaId: Int    = 0,
    @SerializedName("tipo_nom")      val tipoNombre: String?  = null,
    @SerializedName("estado")        val estado: String?      = null
)
