/*
 * Groups four kinds of pending cash-box items, each defaulting to an empty list, and derives their
 * combined count.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * With all defaults total is 0, and repeated entries each add one.
 */
data class CajaPendientes(
    @SerializedName("solicitudes") val solicitudes: List<SolicitudCaja> = emptyList(),
    @SerializedName("entregas")    val entregas: List<EntregaPendiente> = emptyList(),
    @SerializedName("remanentes")  val remanentes: List<RemanenteCaja> = emptyList(),
    @SerializedName("diferencias") val diferencias: List<DiferenciaPendiente> = emptyList(),
) {
    // Cantidad de pendientes sumando los cuatro grupos
    val total: Int
        get() = solicitudes.size + entregas.size + remanentes.size + diferencias.size
}
