/*
 * Persists the signed-in user's token and profile in a private SharedPreferences file and reads
 * each field back, with an empty string or zero when it is missing. Impersonation also lives in
 * this file. entrarComo copies the live keys under the SA_ prefix, stores the impersonation
 * payload, then overwrites the live keys with the target user's session. The presence of SA_TOKEN
 * is the single marker of active impersonation, checked by logout and suplantacion.
 * restaurarSuperadmin copies the backup back and deletes it along with the payload.
 */
package com.daltedex.app.session

import android.content.Context
import android.content.SharedPreferences

import com.daltedex.app.core.Suplantacion
import com.daltedex.app.models.Usuario

/**
 * Guarda token + usuario en SharedPreferences.
 */
class SessionManager(context: Context) {

    /**
     * Kept so logout can pass an application context to Suplantacion.volver.
     */
    private val app = context.applicationContext
    private val prefs = context.getSharedPreferences("daltedex_session", Context.MODE_PRIVATE)

    /**
     * A null empresaId or sucursalId is stored as 0, a null empresaNombre as "", and a missing
     * rolNombre falls back to rol. Permissions are joined into one string, so ["a","b"] is stored
     * as "a,b".
     */
    fun saveSession(token: String, usuario: Usuario) {
        prefs.edit()
            .putString(TOKEN, token)
            .putInt(USER_ID, usuario.id)
            .putInt(EMPRESA_ID, usuario.empresaId ?: 0)
            .putString(EMPRESA_NOMBRE, usuario.empresaNombre ?: "")
            .putInt(SUCURSAL_ID, usuario.sucursalId ?: 0)
            .putString(NOMBRE, usuario.nombre)
            .putString(USUARIO, usuario.usuario)
            .putString(ROL, usuario.rol)
            .putString(ROL_NOMBRE, usuario.rolNombre ?: usuario.rol)
            .putString(PERMISOS, usuario.permisos.joinToString(","))
            .apply()
    }

    /** Refresca los datos del usuario conservando el token actual (si hay sesión). */
    fun actualizarUsuario(usuario: Usuario) {
        val token = this.token
        // With no stored token nothing is written, so this call never starts a session by itself.
        if (token.isNotEmpty()) saveSession(token, usuario)
    }

    val token: String get() = prefs.getString(TOKEN, "") ?: ""
    val userId: Int get() = prefs.getInt(USER_ID, 0)
    val empresaId: Int get() = prefs.getInt(EMPRESA_ID, 0)
    val empresaNombre: String get() = prefs.getString(EMPRESA_NOMBRE, "") ?: ""
    val sucursalId: Int get() = prefs.getInt(SUCURSAL_ID, 0)
    val nombre: String get() = prefs.getString(NOMBRE, "") ?: ""
    val usuario: String get() = prefs.getString(USUARIO, "") ?: ""
    val rol: String get() = prefs.getString(ROL, "") ?: ""
    val rolNombre: String get() = prefs.getString(ROL_NOMBRE, "") ?: ""

    fun getPermisos(): List<String> {
        val csv = prefs.getString(PERMISOS, "") ?: ""
        // The blank check is needed because splitting "" would return a list holding one empty
        // string rather than an empty list.
        return if (csv.isBlank()) emptyList() else csv.split(",")
    }

    /**
     * Exact, case-sensitive match against the stored list.
     */
    fun puede(capacidad: String): Boolean = getPermisos().contains(capacidad)

    fun isLogged(): Boolean = token.isNotEmpty()

    /**
     * Salir. Si hay una suplantación activa, se delega en [Suplantacion.volver];
     * si no, se limpia toda la sesión.
     */
    fun logout() {
        // SA_TOKEN exists only while impersonating, so it decides between restoring the superadmin
        // and wiping every key.
        if (prefs.contains(SA + TOKEN)) {
            Suplantacion.volver(app)
        } else {
            prefs.edit().clear().apply()
        }
    }

    /**
     * Entrar a un negocio como [usuario]: resguarda la sesión del superadmin
     * y activa la sesión del usuario destino (con el token del usuario).
     */
    fun entrarComo(token: String, usuario: Usuario, info: Suplantacion.Info) {
        // The backup and the payload share one editor, committed synchronously before saveSession
        // opens its own editor and applies the new live session.
        val e = prefs.edit()
        // 1) resguardar la sesión del superadmin (solo si no había ya una)
        if (!prefs.contains(SA + TOKEN)) {
            // When impersonations are chained, the guard skips this copy, so the backup still
            // holds the first superadmin session rather than the user being impersonated.
            TEXTOS.forEach { e.putString(SA + it, prefs.getString(it, "") ?: "") }
            NUMEROS.forEach { e.putInt(SA + it, prefs.getInt(it, 0)) }
        }
        // 2) payload de suplantación
        e.putString(SUP_EMPRESA, info.empresa)
            .putString(SUP_COMO, info.como)
            .putString(SUP_SUPERADMIN, info.superadmin)
            .putLong(SUP_VENCE, info.venceMs)
            .commit()
        // 3) activar la sesión del usuario destino
        saveSession(token, usuario)
    }

    /** Datos de la suplantación activa, o null si es sesión propia. */
    fun suplantacion(): Suplantacion.Info? {
        // Uses the same SA_TOKEN marker rather than the SUP_ keys, so the payload is returned only
        // while a backup exists.
        if (!prefs.contains(SA + TOKEN)) return null
        return Suplantacion.Info(
            empresa = prefs.getString(SUP_EMPRESA, "") ?: "",
            como = prefs.getString(SUP_COMO, "") ?: "",
            superadmin = prefs.getString(SUP_SUPERADMIN, "") ?: "",
            venceMs = prefs.getLong(SUP_VENCE, 0),
        )
    }

    /**
     * Volver al SUPERADMIN desde la suplantación: restaura su sesión tal
     * cual la resguardó. Si no hay sesión resguardada, limpia todo y
     * devuelve false.
     */
    fun restaurarSuperadmin(): Boolean {
        val token = prefs.getString(SA + TOKEN, "") ?: ""
        val e = prefs.edit()
        // Without a backup, every key is cleared, which leaves the user logged out.
        if (token.isEmpty()) { e.clear().commit(); return false }
        // Each key is restored and its backup removed in the same editor. After the commit
        // SA_TOKEN is gone, so isLogged and suplantacion see an ordinary session.
        TEXTOS.forEach { k -> e.putString(k, prefs.getString(SA + k, "") ?: "").remove(SA + k) }
        NUMEROS.forEach { k -> e.putInt(k, prefs.getInt(SA + k, 0)).remove(SA + k) }
        e.remove(SUP_EMPRESA).remove(SUP_COMO).remove(SUP_SUPERADMIN).remove(SUP_VENCE).commit()
        return true
    }

    companion object {
        private const val TOKEN = "TOKEN"
        private const val USER_ID = "USER_ID"
        private const val EMPRESA_ID = "EMPRESA_ID"
        private const val EMPRESA_NOMBRE = "EMPRESA_NOMBRE"
        private const val SUCURSAL_ID = "SUCURSAL_ID"
        private const val NOMBRE = "NOMBRE"
        private const val USUARIO = "USUARIO"
        private const val ROL = "ROL"
        private const val ROL_NOMBRE = "ROL_NOMBRE"
        private const val PERMISOS = "PERMISOS"
        // resguardo de la sesión del superadmin mientras se está suplantando
        private const val SA = "SA_"
        /**
         * Together these lists must name every key saveSession writes, split by type, because
         * backup and restore copy only these keys using getString and getInt.
         */
        private val TEXTOS = listOf(TOKEN, EMPRESA_NOMBRE, NOMBRE, USUARIO, ROL, ROL_NOMBRE, PERMISOS)
        private val NUMEROS = listOf(USER_ID, EMPRESA_ID, SUCURSAL_ID)
        // datos del payload de suplantación
        private const val SUP_EMPRESA = "SUP_EMPRESA"
        private const val SUP_COMO = "SUP_COMO"
        private const val SUP_SUPERADMIN = "SUP_SUPERADMIN"
        private const val SUP_VENCE = "SUP_VENCE"
    }
}
