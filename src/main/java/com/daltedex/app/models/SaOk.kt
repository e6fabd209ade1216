package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Respuesta genérica { ok }. */
data class SaOk(@SerializedName("ok") val ok: Boolean = true)
