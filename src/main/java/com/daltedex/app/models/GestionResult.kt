/*
 * Holds a gestion result read by Gson; all three fields are nullable and default to null.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class GestionResult(
    @SerializedName("prestamo_id")
    val prestamoId: Int? = null,
    @SerializedName("estado")
    val estado: String? = null,
    @SerializedName("id")
    val id: Int? = null
)
