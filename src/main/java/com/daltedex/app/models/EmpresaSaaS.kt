/*
 * Maps one company account from JSON through Gson, with its state, plan, expiry date, remaining
 * days and situation.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * plan and fechaVencimiento are nullable but have no defaults, so Kotlin callers must pass them,
 * even as null.
 */
data class EmpresaSaaS(
    @SerializedName("id")               val id: Int,
    @SerializedName("nombre")           val nombre: String,
    @SerializedName("estado")           val estado: String,
    @SerializedName("plan")             val plan: String?,
    @SerializedName("fecha_vencimiento") val fechaVencimiento: String?,
    @SerializedName("dias_restantes")   val diasRestantes: Int? = null,
    @SerializedName("situacion")        val situacion: String,
    @SerializedName("celular")          val celular: String? = null
)
