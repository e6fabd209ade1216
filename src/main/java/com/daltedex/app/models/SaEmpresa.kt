/*
 * Holds one company record exchanged as JSON through Gson: plan and expiry fields, identity and
 * contact data, and nested usage, users and payments. SerializedName binds each property to a
 * snake_case key, so the key string, not the Kotlin name, must match the payload.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers must pass id, nombre and estado; every other field defaults to null, an empty
 * list or a new SaUso.
 */
data class SaEmpresa(
    @SerializedName("id")              val id: Int,
    @SerializedName("nombre")          val nombre: String,
    @SerializedName("estado")          val estado: String,
    @SerializedName("plan_clave")      val planClave: String? = null,
    @SerializedName("plan")            val plan: String? = null,
    @SerializedName("plan_precio")     val planPrecio: Double? = null,
    @SerializedName("fecha_vencimiento") val fechaVencimiento: String? = null,
    @SerializedName("dias_restantes")  val diasRestantes: Int? = null,
    @SerializedName("creado_en")       val creadoEn: String? = null,
    @SerializedName("ruc")             val ruc: String? = null,
    @SerializedName("razon_social")    val razonSocial: String? = null,
    @SerializedName("titular")         val titular: String? = null,
    @SerializedName("titular_doc")     val titularDoc: String? = null,
    @SerializedName("celular")         val celular: String? = null,
    @SerializedName("email")           val email: String? = null,
    @SerializedName("direccion")       val direccion: String? = null,
    @SerializedName("reniec_token")    val reniecToken: String? = null,
    @SerializedName("uso")             val uso: SaUso = SaUso(),
    @SerializedName("usuarios")        val usuarios: List<SaUsuario> = emptyList(),
    @SerializedName("pagos")           val pagos: List<SaPagoSuscripcion> = emptyList()
)
