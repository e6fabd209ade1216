/*
 * Gives the app access to the logged-in session by passing every read, and the login and logout
 * writes, to a SessionManager it owns. Role checks and the start screen are worked out from the
 * stored role string.
 */
package com.daltedex.app.core

import android.content.Context
import com.daltedex.app.models.LoginData
import com.daltedex.app.session.SessionManager

class AuthManager(context: Context) {

    private val session = SessionManager(context)

    fun saveLogin(login: LoginData) {
        session.saveSession(login.token, login.usuario)
    }

    fun logout() {
        session.logout()
    }

    fun isLogged(): Boolean = session.isLogged()

    fun token(): String = session.token

    fun userId(): Int = session.userId

    fun empresaId(): Int = session.empresaId

    fun empresaNombre(): String = session.empresaNombre

    fun sucursalId(): Int = session.sucursalId

    fun nombre(): String = session.nombre

    fun usuario(): String = session.usuario

    fun rol(): String = session.rol

    fun rolNombre(): String = session.rolNombre

    /** ¿Tiene el permiso de la capacidad indicada? */
    fun puede(capacidad: String): Boolean = session.puede(capacidad)

    /** ¿Puede ver la pestaña? Las barras preguntan por la capacidad de cada una. */
    fun puedeVerRuta(ruta: String): Boolean = puede(ruta)

    /** ¿Es superadmin? */
    fun esSuperadmin(): Boolean = rol() == "superadmin"

    /** ¿Es cobrador? */
    fun esCobrador(): Boolean = rol() == "cobrador"

    /**
     * Pantalla a la que el rol entra al abrir la sesión: el superadmin va a su
     * inicio, el cobrador a su ruta de cobro, el resto al Dashboard.
     */
    fun destinoInicial(): String = when {
        // Superadmin is tested before cobrador, and both are exact, case-sensitive string matches;
        // any other role value goes to the dashboard route.
        esSuperadmin() -> "superadmin"
        esCobrador() -> "ruta"
        else -> "dashboard"
    }
}
