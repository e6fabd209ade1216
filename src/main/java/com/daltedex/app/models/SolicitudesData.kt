/*
 * Holds a list of solicitudes with their pendientes and por_desembolsar counts and the create,
 * approve, disburse and requiere_solicitud flags.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so missing JSON keys read as an empty list, zero or false.
 */
data class SolicitudesData(
    @SerializedName("solicitudes")        val solicitudes: List<Solicitud> = emptyList(),
    @SerializedName("pendientes")         val pendientes: Int = 0,
    @SerializedName("por_desembolsar")    val porDesembolsar: Int = 0,
    @SerializedName("puede_crear")        val puedeCrear: Boolean = false,
    @SerializedName("puede_aprobar")      val puedeAprobar: Boolean = false,
    @SerializedName("puede_desembolsar")  val puedeDesembolsar: Boolean = false,
    @SerializedName("requiere_solicitud") val requiereSolicitud: Boolean = false
)
