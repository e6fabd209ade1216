/*
 * Holds the JSON response for a newly created loan, which Gson reads into properties through
 * @SerializedName keys.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * The number and the first and last installment dates arrive as nullable strings, so readers must
 * handle them being absent.
 */
data class PrestamoCreado(
    @SerializedName("prestamo_id")   val prestamoId: Int,
    @SerializedName("numero")        val numero: String? = null,
    @SerializedName("cliente")       val cliente: String? = null,
    @SerializedName("monto_total")   val montoTotal: Double = 0.0,
    @SerializedName("monto_cuota")   val montoCuota: Double = 0.0,
    @SerializedName("num_cuotas")    val numCuotas: Int = 0,
    @SerializedName("primera_cuota") val primeraCuota: String? = null,
    @SerializedName("ultima_cuota")  val ultimaCuota: String? = null,
)
