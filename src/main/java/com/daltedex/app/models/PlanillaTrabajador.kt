/*
 * Holds one worker's payroll entry as Gson decodes it from JSON, with each property bound to its
 * snake_case key through @SerializedName.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class PlanillaTrabajador(
    @SerializedName("id")            val id: Int,
    @SerializedName("nombre")        val nombre: String = "",
    @SerializedName("rol")           val rol: String = "",
    @SerializedName("sueldo_base")   val sueldoBase: Double = 0.0,
    @SerializedName("comision_pct")  val comisionPct: Double = 0.0,
    @SerializedName("en_planilla")   val enPlanilla: Boolean = false,
)
