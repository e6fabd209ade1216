/*
 * Posts a collection notice for one loan, keyed by its id, through the API obtained from the
 * application context, and returns the notice the server wrote (its message and phone), or null.
 */
package com.daltedex.app.screens

import android.content.Context

import com.daltedex.app.models.AvisoEnviado
import com.daltedex.app.models.PrestamoInfo
import com.daltedex.app.network.RetrofitClient

// Registra el aviso de cobranza del préstamo; un fallo da null.
internal suspend fun avisarCobranza(contexto: Context, info: PrestamoInfo): AvisoEnviado? =
    runCatching {
        RetrofitClient.getApi(contexto.applicationContext).avisarCobranza(
            mapOf("prestamo_id" to info.id, "tipo" to "")
        ).body()?.data
    }.getOrNull()
