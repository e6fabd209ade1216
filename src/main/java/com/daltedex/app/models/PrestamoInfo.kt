/*
 * Holds one loan record read from JSON by Gson, where each property's SerializedName gives the
 * JSON key it maps to, and adds a one-letter initial derived from the borrower's name.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * In Kotlin constructor calls only id and the name, contact, modalidad, fechaInicio and estado
 * fields must be given; amounts and counts default to zero, the rest to null.
 */
data class PrestamoInfo(
    @SerializedName("id")            val id: Int,
    @SerializedName("num")           val num: String?   = null,
    @SerializedName("nombre")        val nombre: String?,
    @SerializedName("telefono")      val telefono: String?,
    @SerializedName("direccion")     val direccion: String?,
    @SerializedName("dni")           val dni: String?,
    @SerializedName("foto")          val foto: String?     = null,
    @SerializedName("capital")       val capital: Double   = 0.0,
    @SerializedName("monto_total")   val montoTotal: Double = 0.0,
    @SerializedName("monto_cuota")   val montoCuota: Double  = 0.0,
    @SerializedName("num_cuotas")    val numCuotas: Int      = 0,
    @SerializedName("modalidad")     val modalidad: String?,
    @SerializedName("fecha_inicio")  val fechaInicio: String?,
    @SerializedName("estado")        val estado: String?,
    @SerializedName("cliente_id")    val clienteId: Int? = null,
    @SerializedName("latitud")       val latitud: Double? = null,
    @SerializedName("longitud")      val longitud: Double? = null,
    @SerializedName("cobrador_id")   val cobradorId: Int?     = null,
    @SerializedName("cobrador_nombre") val cobradorNombre: String? = null
) {
    /**
     * Recomputed on every read: a nombre of "  ana" trims to "ana", and its first char 'a' becomes
     * "A". A null, empty or all-blank name gives "?".
     */
    val inicial get() = nombre?.trim()?.firstOrNull()?.uppercase() ?: "?"
}
