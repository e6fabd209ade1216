/*
 * Wraps the single boolean "ok" that Gson reads from a JSON reply.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class ClaveCambiada(
    @SerializedName("ok") val ok: Boolean = false
)
