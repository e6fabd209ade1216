/*
 * Gson maps a JSON object's five numeric keys onto these Double properties, and any key absent
 * from the JSON keeps 0.0.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaldoData(
    @SerializedName("cobros") val cobros: Double = 0.0,
    @SerializedName("ingresos") val ingresos: Double = 0.0,
    @SerializedName("gastos") val gastos: Double = 0.0,
    @SerializedName("prestado") val prestado: Double = 0.0,
    @SerializedName("saldo") val saldo: Double = 0.0
)
