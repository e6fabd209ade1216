/*
 * Gson model of one record: a required id, creadoEn and accion defaulting to empty, and nullable
 * usuario, entidad, entidadId and detalle.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class RegistroAuditoria(
    @SerializedName("id") val id: Int,
    @SerializedName("creado_en") val creadoEn: String = "",
    @SerializedName("usuario") val usuario: String? = null,
    @SerializedName("accion") val accion: String = "",
    @SerializedName("entidad") val entidad: String? = null,
    @SerializedName("entidad_id") val entidadId: Int? = null,
    @SerializedName("detalle") val detalle: String? = null,
)
