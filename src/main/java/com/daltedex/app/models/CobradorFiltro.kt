/*
 * Gson-mapped cobrador with only a required id and nombre.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CobradorFiltro(
    @SerializedName("id")     val id: Int,
    @SerializedName("nombre") val nombre: String,
)
