/*
 * Gson response holding an optional OfertaPago, null when none arrives.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class OfertaGuardada(
    @SerializedName("ok")     val ok: Boolean = true,
    @SerializedName("oferta") val oferta: OfertaPago? = null,
)
