/*
 * Saves the last fetched route client list as JSON in private SharedPreferences, together with the
 * time it was saved, and reads it back on request. Each copy is keyed by the current session's
 * company and user, so one user never reads another's list. Failures when writing are ignored, and
 * any failure when reading returns null.
 */
package com.daltedex.app.core

import android.content.Context
import com.daltedex.app.models.ClienteRuta
import com.daltedex.app.session.SessionManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Caché local de la ruta de cobranza. Guarda también la hora de la copia.
 */
object CacheRuta {

    private const val PREFS = "daltedex_cache_ruta"
    private val gson = Gson()
    /**
     * Gson needs a TypeToken to rebuild a generic List<ClienteRuta> rather than a list of plain
     * maps.
     */
    private val tipoLista = object : TypeToken<List<ClienteRuta>>() {}.type

    // La copia se separa por empresa y usuario.
    private fun clave(context: Context): String {
        val s = SessionManager(context)
        return "ruta_${s.empresaId}_${s.userId}"
    }

    fun guardar(context: Context, lista: List<ClienteRuta>) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(clave(context), gson.toJson(lista))
                .putLong("${clave(context)}_hora", System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
        }
    }

    /** Última lista guardada + cuándo se guardó (ms). Null si no hay. */
    fun leer(context: Context): Pair<List<ClienteRuta>, Long>? = try {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = p.getString(clave(context), null) ?: return null
        val lista: List<ClienteRuta> = gson.fromJson(json, tipoLista) ?: return null
        // If no save time is stored, it is read as 0.
        lista to p.getLong("${clave(context)}_hora", 0L)
    } catch (e: Exception) {
        null
    }
}
