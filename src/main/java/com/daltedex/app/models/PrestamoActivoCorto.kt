/*
 * Short form of an active loan that Gson maps from JSON, holding its id, number and capital.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class PrestamoActivoCorto(
    @SerializedName("id")      val id: Int = 0,
    @SerializedName("numero")  val numero: Int = 0,
    @SerializedName("capital") val capital: Double = 0.0,
)
