/*
 * Holds one client as a compact list row, mapped from JSON by Gson through the SerializedName
 * keys.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only id and nombre are required. The optional text fields may be null, while prestamosActivos
 * and saldo default to zero.
 */
data class ClienteFila(
    @SerializedName("id") val id: Int,
    @SerializedName("num") val num: String? = null,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("dni") val dni: String? = null,
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("direccion") val direccion: String? = null,
    @SerializedName("foto") val foto: String? = null,
    @SerializedName("prestamos_activos") val prestamosActivos: Int = 0,
    @SerializedName("saldo") val saldo: Double = 0.0
)
