/*
 * Describes a sucursal with its contact details, whether it is principal and whether it is active,
 * its usuario, cliente and prestamo counts, and a cartera amount.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * id has no default, so Kotlin callers must always pass it, while every other field can be left
 * out.
 */
data class Sucursal(
    @SerializedName("id")         val id: Int,
    @SerializedName("nombre")     val nombre: String = "",
    @SerializedName("direccion")  val direccion: String? = null,
    @SerializedName("telefono")   val telefono: String? = null,
    @SerializedName("es_principal") val esPrincipal: Boolean = false,
    @SerializedName("activa")     val activa: Boolean = true,
    @SerializedName("n_usuarios") val nUsuarios: Int = 0,
    @SerializedName("n_clientes") val nClientes: Int = 0,
    @SerializedName("n_prestamos") val nPrestamos: Int = 0,
    @SerializedName("cartera")    val cartera: Double = 0.0
)
