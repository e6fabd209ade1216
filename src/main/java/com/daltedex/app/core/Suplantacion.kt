/*
 * Tracks an impersonation session in Compose state, so UI that reads activa recomposes when it
 * changes. entrar stores the backend's token, user and an expiry through SessionManager. cargar
 * restores that state at start and ends it silently once it has expired. volver restores the
 * superadmin and can notify the server in the background.
 */
package com.daltedex.app.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.daltedex.app.models.SaEntrada
import com.daltedex.app.network.RetrofitClient
import com.daltedex.app.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Estado de la suplantación en curso (null si no hay ninguna).
 */
object Suplantacion {

    var activa: Info? by mutableStateOf(null)
        private set

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun cargar(context: Context) {
        val info = SessionManager(context).suplantacion()
        // An expired session is undone without a server call.
        if (info != null && System.currentTimeMillis() >= info.venceMs) volver(context, avisar = false)
        else activa = info
    }

    /** Recibe la entrada del backend y guarda la sesión suplantada. */
    fun entrar(context: Context, e: SaEntrada) {
        val s = e.suplantacion
        // Expiry is now plus the minutes in milliseconds; for example, 30 minutes adds 1,800,000
        // ms.
        val info = Info(s.empresa, s.como, s.superadmin, System.currentTimeMillis() + s.minutos * 60_000L)
        SessionManager(context).entrarComo(e.token, e.usuario, info)
        activa = info
    }

    /**
     * Restaura al superadmin. Si [avisar], avisa al server con el token
     * que se está DEJANDO; los errores de ese aviso se ignoran.
     */
    fun volver(context: Context, avisar: Boolean = true): Boolean {
        val s = SessionManager(context)
        // Read before restoring, so the notice carries the token being left.
        val tokenEntrada = s.token
        val app = context.applicationContext
        val volvio = s.restaurarSuperadmin()
        activa = null
        if (avisar && volvio && tokenEntrada.isNotEmpty()) {
            // Runs on the IO scope with the application context, and the SupervisorJob keeps one
            // failed call from cancelling later ones.
            alcance.launch { try { RetrofitClient.getApi(app).saVolver("Bearer $tokenEntrada") } catch (_: Throwable) {} }
        }
        return volvio
    }

    data class Info(val empresa: String, val como: String, val superadmin: String, val venceMs: Long)
}
