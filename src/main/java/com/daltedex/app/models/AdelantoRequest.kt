/*
 * Gson request body recording an adelanto against a prestamo, where metodo defaults to "efectivo"
 * and referencia, cobro_uid and cobrado_en stay null unless the caller sets them.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class AdelantoRequest(
    @SerializedName("prestamo_id")  val prestamoId: Int,
    @SerializedName("monto")        val monto: Double,
    @SerializedName("metodo")       val metodo: String = "efectivo",
    @SerializedName("referencia")   val referencia: String? = null,
    @SerializedName("cobro_uid")    val cobroUid: String? = null,
    @SerializedName("cobrado_en")   val cobradoEn: String? = null
)
