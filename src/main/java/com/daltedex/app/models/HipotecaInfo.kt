/*
 * Models one mortgage guarantee read from JSON by Gson, mapping snake_case keys onto properties
 * with @SerializedName: appraisal value, legal state and its display name, release data and
 * attached documents.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only id lacks a default, so Kotlin callers must always pass it; other fields fall back to null,
 * zero, false or empty.
 */
data class HipotecaInfo(
    @SerializedName("id")               val id: Int,
    @SerializedName("tipo_inmueble")    val tipoInmueble: String?         = null,
    @SerializedName("direccion")        val direccion: String?            = null,
    @SerializedName("partida")          val partida: String?              = null,
    @SerializedName("propietario")      val propietario: String?          = null,
    @SerializedName("valor_tasacion")   val valorTasacion: Double         = 0.0,
    @SerializedName("cobertura")        val cobertura: Double?            = null,
    @SerializedName("estado_legal")     val estadoLegal: String           = "",
    @SerializedName("estado_nombre")    val estadoNombre: String          = "",
    @SerializedName("fecha_levantamiento") val fechaLevantamiento: String? = null,
    @SerializedName("puede_levantar")   val puedeLevantar: Boolean        = false,
    @SerializedName("documentos")       val documentos: List<DocumentoGarantia> = emptyList()
)
