/*
 * Gson-mapped company summary: an id and a name, plus a nullable plan name and plan price.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaEmpresaMini(
    @SerializedName("id") val id: Int,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("plan") val plan: String? = null,
    @SerializedName("plan_precio") val planPrecio: Double? = null
)
