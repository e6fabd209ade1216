/*
 * Holds a set of money amounts, two counts and one flag read from JSON by Gson. Each
 * @SerializedName key in snake_case maps to a camelCase property. Nothing here is computed: values
 * such as diferencia and cuadra are taken as sent, not derived from the other fields.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor. Gson can use it,
 * and any key missing from the JSON leaves its field at 0.0, 0 or false.
 */
data class Conciliacion(
    @SerializedName("base") val base: Double = 0.0,
    @SerializedName("cobrado_efectivo") val cobradoEfectivo: Double = 0.0,
    @SerializedName("cobrado_digital") val cobradoDigital: Double = 0.0,
    @SerializedName("ingresos") val ingresos: Double = 0.0,
    @SerializedName("recibido") val recibido: Double = 0.0,
    @SerializedName("gastos") val gastos: Double = 0.0,
    @SerializedName("desembolsos") val desembolsos: Double = 0.0,
    @SerializedName("transferido") val transferido: Double = 0.0,
    @SerializedName("debe_haber") val debeHaber: Double = 0.0,
    @SerializedName("contado") val contado: Double = 0.0,
    @SerializedName("diferencia") val diferencia: Double = 0.0,
    @SerializedName("entregado") val entregado: Double = 0.0,
    @SerializedName("cajas") val cajas: Int = 0,
    @SerializedName("cerradas") val cerradas: Int = 0,
    @SerializedName("cuadra") val cuadra: Boolean = false,
    @SerializedName("esperado_cerradas") val esperadoCerradas: Double = 0.0,
    @SerializedName("oficina") val oficina: Double = 0.0,
    @SerializedName("en_ruta") val enRuta: Double = 0.0,
    @SerializedName("disponible") val disponible: Double = 0.0
)
