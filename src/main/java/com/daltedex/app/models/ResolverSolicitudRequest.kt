/*
 * Holds the body sent to resolve a solicitud: its id, a decision string and the optional approved
 * terms and comment.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only id and decision are required; with Gson's default settings, optional fields left null are
 * omitted from the JSON.
 */
data class ResolverSolicitudRequest(
    @SerializedName("id") val id: Int,
    @SerializedName("decision") val decision: String,
    @SerializedName("monto_aprobado") val montoAprobado: Double? = null,
    @SerializedName("cuotas_aprobadas") val cuotasAprobadas: Int? = null,
    @SerializedName("modalidad_aprobada") val modalidadAprobada: String? = null,
    @SerializedName("tasa_aprobada") val tasaAprobada: Double? = null,
    @SerializedName("comentario") val comentario: String? = null
)
