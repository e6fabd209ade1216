/*
 * Carries a person's identity record keyed by dni and mapped from JSON through Gson, plus details
 * of any client already registered under it.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only dni is required; clienteId, clienteNumero, telefono and direccion stay null, and
 * prestamosActivos stays zero, unless supplied.
 */
data class DniData(
    @SerializedName("dni") val dni: String,
    @SerializedName("nombres") val nombres: String = "",
    @SerializedName("apellido_paterno") val apellidoPaterno: String = "",
    @SerializedName("apellido_materno") val apellidoMaterno: String = "",
    @SerializedName("nombre_completo") val nombreCompleto: String = "",
    @SerializedName("direccion") val direccion: String? = null,
    @SerializedName("ya_registrado") val yaRegistrado: Boolean = false,
    @SerializedName("cliente_id") val clienteId: Int? = null,
    @SerializedName("cliente_numero") val clienteNumero: String? = null,
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("prestamos_activos") val prestamosActivos: Int = 0
)
