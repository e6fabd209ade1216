/*
 * Holds one worker's payroll line as Gson parses it from snake_case JSON keys. Every amount, the
 * net included, arrives ready-made, so no field is derived from another here, and payment status
 * lives only in the estado string, which a derived flag reads.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Línea de planilla de un trabajador.
 */
data class PlanillaLinea(
    @SerializedName("id")          val id: Int,
    @SerializedName("usuario_id")  val usuarioId: Int = 0,
    @SerializedName("nombre")      val nombre: String = "",
    @SerializedName("rol")         val rol: String = "",
    @SerializedName("sueldo_base") val sueldoBase: Double = 0.0,
    @SerializedName("cobrado")     val cobrado: Double = 0.0,
    @SerializedName("comision_pct")val comisionPct: Double = 0.0,
    @SerializedName("comision")    val comision: Double = 0.0,
    @SerializedName("bonos")       val bonos: Double = 0.0,
    @SerializedName("adelantos")   val adelantos: Double = 0.0,
    @SerializedName("descuentos")  val descuentos: Double = 0.0,
    @SerializedName("neto")        val neto: Double = 0.0,
    @SerializedName("estado")      val estado: String = "pendiente",
    @SerializedName("pagado_en")   val pagadoEn: String? = null,
    @SerializedName("pagado_por")  val pagadoPor: String? = null
) {
    /**
     * True only when estado is exactly "pagado". The default "pendiente", any other value, or a
     * different case such as "Pagado" all give false.
     */
    val pagado: Boolean get() = estado == "pagado"
}
