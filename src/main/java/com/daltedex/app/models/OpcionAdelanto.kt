/*
 * Gson-mapped option pairing n with a monto; hasta stays null when absent.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class OpcionAdelanto(
    @SerializedName("n")     val n: Int = 0,
    @SerializedName("monto") val monto: Double = 0.0,
    @SerializedName("hasta") val hasta: String? = null,
)
