/*
 * Holds one solicitud, its evaluacion and its short list of active loans, together with flags for
 * whether it can be resolved, annulled or disbursed.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a payload that lacks a key keeps that default.
 */
data class SolicitudDetalle(
    @SerializedName("solicitud")        val solicitud: Solicitud = Solicitud(),
    @SerializedName("evaluacion")       val evaluacion: Evaluacion = Evaluacion(),
    @SerializedName("prestamos_activos") val prestamosActivos: List<PrestamoActivoCorto> = emptyList(),
    @SerializedName("puede_resolver")   val puedeResolver: Boolean = false,
    @SerializedName("puede_anular")     val puedeAnular: Boolean = false,
    @SerializedName("puede_desembolsar") val puedeDesembolsar: Boolean = false
)
