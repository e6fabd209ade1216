/*
 * Posts a collection notice for one loan, keyed by its id, through the API obtained from the
 * application context; the response is never read.
 */
package com.daltedex.app.screens

import android.content.Context

import com.daltedex.app.models.PrestamoInfo
import com.daltedex.app.network.RetrofitClient

// Registra el aviso de cobranza del préstamo; cualquier fallo se ignora.
internal suspend fun avisarCobranza(contexto: Context, info: PrestamoInfo) {
    runCatching {
        RetrofitClient.getApi(contexto.applicationContext).avisarCobranza(
            mapOf("prestamo_id" to info.id, "tipo" to "")
        )
    }
}
