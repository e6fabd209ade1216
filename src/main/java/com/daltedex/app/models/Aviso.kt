/*
 * Gson builds one notice record from JSON, with fields for its type, description, state, client
 * and loan link, and with respuesta, resuelta_por and resuelta_en carrying resolution details.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * The timestamp fields stay raw strings and are not parsed here. prestamoId is nullable, so a
 * notice with no linked loan stays null rather than becoming 0.
 */
data class Aviso(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("tipo") val tipo: String? = null,
    @SerializedName("tipo_nom") val tipoNombre: String? = null,
    @SerializedName("descripcion") val descripcion: String = "",
    @SerializedName("estado") val estado: String? = null,
    @SerializedName("abierta") val abierta: Boolean = true,      // true si abierta
    @SerializedName("respuesta") val respuesta: String? = null,
    @SerializedName("resuelta_por") val resueltaPor: String? = null,
    @SerializedName("resuelta_en") val resueltaEn: String? = null,
    @SerializedName("cliente") val cliente: String? = null,
    @SerializedName("prestamo_id") val prestamoId: Int? = null,
    @SerializedName("creado_en") val creadoEn: String? = null,
)
