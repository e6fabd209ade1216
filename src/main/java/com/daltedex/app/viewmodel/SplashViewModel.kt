/*
 * Serves the splash screen from the stored session: login checks, start destination, logout and
 * every user field are passed straight through to one AuthManager. refrescarPermisos then re-reads
 * the current user from the server and saves it through SessionManager.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.daltedex.app.core.AuthManager
import com.daltedex.app.network.RetrofitClient
import com.daltedex.app.session.SessionManager
import kotlinx.coroutines.withTimeout

class SplashViewModel(application: Application) : AndroidViewModel(application) {
    private val authManager = AuthManager(application)
    private val app = application

    fun isLogged()        = authManager.isLogged()
    fun destinoInicial()  = authManager.destinoInicial()
    fun logout()          = authManager.logout()

    /**
     * These are custom getters, so each read calls AuthManager again and nothing is cached in this
     * class.
     */
    val empresa    get() = authManager.empresaNombre()
    val rolNombre  get() = authManager.rolNombre()
    val usuario    get() = authManager.usuario()
    val nombre     get() = authManager.nombre()
    val rol        get() = authManager.rol()
    val empresaId  get() = authManager.empresaId()
    val sucursalId get() = authManager.sucursalId()
    val userId     get() = authManager.userId()
    val token      get() = authManager.token()

    /**
     * Refresca al usuario desde el backend y, si llego bien, lo persiste en
     * la sesion local, de modo que los permisos quedan al dia sin tener que
     * cerrar sesion.
     *
     * Si falla (sin red, error del servidor, tiempo agotado) NO revienta: el
     * `catch` se queda vacio y la sesion sigue con los datos que ya tenia.
     */
    suspend fun refrescarPermisos() {
        try {
            // The limit is 5_000 ms; on expiry withTimeout throws TimeoutCancellationException,
            // which the catch below absorbs like any other failure.
            withTimeout(5_000) {
                val r = RetrofitClient.getApi(app).yo()
                val u = r.body()?.data
                // All three must hold: HTTP 2xx, success true in the body and non-null data; a 200
                // with success false leaves the session untouched.
                if (r.isSuccessful && r.body()?.success == true && u != null) {
                    SessionManager(app).actualizarUsuario(u)
                }
            }
        } catch (e: Exception) {
        }
    }
}
