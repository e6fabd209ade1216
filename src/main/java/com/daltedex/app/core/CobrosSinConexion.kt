package com.daltedex.app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.daltedex.app.models.AdelantoRequest
import com.daltedex.app.models.ClienteRuta
import com.daltedex.app.network.RetrofitClient
import com.daltedex.app.session.SessionManager
import com.daltedex.app.viewmodel.UiState
import com.daltedex.app.viewmodel.aUiState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * As a singleton, the queue, both flows, the mutex and the coroutine scope are shared by every
 * screen and by the network callback.
 */
object CobrosSinConexion {
    /**
     * `enviar` returns one of these, and `sincronizar` uses it to remove the entry, mark it with
     * an error or stop the loop.
     */
    sealed class Resultado {
        /** El cobro SÍ entró al servidor. */
        data class Ok(val saldo: Double) : Resultado()

        /** El servidor lo rechazó de verdad; reintentarlo no sirve. */
        data class Rechazado(val motivo: String) : Resultado()

        /** No se pudo contactar al backend; debe quedarse en la cola. */
        object SinRed : Resultado()
    }

    private const val CLAVE = "lista"
    private const val PREFS = "daltedex_cobros_pendientes"
    /**
     * Volatile so the unlocked early check in `iniciar` sees a `true` written by another thread.
     */
    @Volatile private var iniciado = false
    private val gson = Gson()
    /**
     * The `TypeToken` keeps the element type at runtime, so Gson builds `CobroPendiente` objects
     * instead of generic maps.
     */
    private val tipoLista: Type = object : TypeToken<List<CobroPendiente>>() {}.type

    private val _todos = MutableStateFlow<List<CobroPendiente>>(emptyList())

    /** Cobros guardados en el dispositivo, de todos los usuarios que lo han usado. */
    val todos: StateFlow<List<CobroPendiente>> = _todos

    private val _enviando = MutableStateFlow(false)

    /** Indica si hay una sincronización en curso. */
    val enviando: StateFlow<Boolean> = _enviando

    private val mutex = Mutex()
    /**
     * `SupervisorJob` keeps one failed background sync from cancelling the scope, so later
     * launches still run.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Carga la cola guardada, sincroniza cada vez que vuelve la red y lanza una primera
     * sincronización. Solo actúa la primera vez que se llama.
     */
    fun iniciar(context: Context) {
        if (iniciado) return
        val app = context.applicationContext
        synchronized(this) {
            // Second check inside the lock, so two threads that both passed the first check don't
            // both register a callback.
            if (iniciado) return
            iniciado = true
        }
        // Loads the stored queue before any sync starts, so the first run sees entries saved in
        // earlier sessions.
        _todos.value = leer(app)
        try {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            cm?.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) { sincronizarEnFondo(app) }
                },
            )
        } catch (_: Exception) {
        }
        sincronizarEnFondo(app)
    }

    /**
     * Pregunta de forma rápida y local si el teléfono parece tener salida a internet.
     */
    fun hayInternet(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // With no `ConnectivityManager`, or on any exception, the answer is `true`. Only a missing
        // active network or a missing `INTERNET` capability gives `false`.
        if (cm == null) {
            true
        } else {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        }
    } catch (_: Exception) {
        true
    }

    /** Cobros que pertenecen al cobrador que inició la sesión en este celular. */
    fun delUsuario(lista: List<CobroPendiente>, context: Context): List<CobroPendiente> {
        val s = SessionManager(context)
        val u = s.userId
        val e = s.empresaId
        // Both ids must match the session. An entry from the same user under another `empresaId`
        // is left out.
        return lista.filter { it.usuarioId == u && it.empresaId == e }
    }

    /**
     * Construye el cobro pendiente con los datos de la sesión y la hora actual.
     */
    fun nuevo(
        context: Context,
        item: ClienteRuta,
        monto: Double,
        metodo: String,
        referencia: String?,
    ): CobroPendiente {
        val s = SessionManager(context)
        return CobroPendiente(
            uid = UUID.randomUUID().toString(),
            usuarioId = s.userId,
            empresaId = s.empresaId,
            prestamoId = item.prestamoId,
            cliente = item.cliente.orEmpty(),
            monto = monto,
            metodo = metodo,
            referencia = referencia,
            cobradoEn = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()),
        )
    }

    /** Un mismo uid solo ocupa una posición; la versión nueva queda al final. */
    fun guardar(context: Context, cobro: CobroPendiente) = cambiar(context) { (it.filter { x -> x.uid != cobro.uid } + cobro) }

    /**
     * Removes by uid. An unknown uid leaves the list unchanged, but it is still rewritten to disk.
     */
    fun descartar(context: Context, uid: String) = cambiar(context) { lista -> lista.filter { it.uid != uid } }

    /**
     * Monto que el usuario ya autorizó pero todavía no ha podido aplicar. Los rechazos
     * quedan marcados y no entran en la suma.
     */
    fun montoPendiente(lista: List<CobroPendiente>, prestamoId: Int): Double =
        lista.filter { it.prestamoId == prestamoId && it.error == null }.sumOf { it.monto }

    /**
     * Envía un cobro. Errores de red, respuestas 5xx y 401 cuentan como SinRed; cualquier otro
     * error del servidor es un rechazo.
     */
    suspend fun enviar(context: Context, cobro: CobroPendiente, sinConexion: Boolean): Resultado = try {
        // `cobradoEn` is only sent when `sinConexion` is true. `sincronizar` always passes true.
        val r = RetrofitClient.getApi(context).registrarAdelanto(
            AdelantoRequest(cobro.prestamoId, cobro.monto, cobro.metodo, cobro.referencia, cobro.uid, if (sinConexion) cobro.cobradoEn else null),
        )
        // Status codes of 500 and above are checked before parsing. For example, 503 keeps the
        // entry queued, 401 also returns `SinRed`, and 422 with an error body returns `Rechazado`.
        if (r.code() >= 500) Resultado.SinRed
        else when (val u = aUiState(r)) {
            is UiState.Ok -> Resultado.Ok(u.data.saldoRestante)
            is UiState.Error -> if (r.code() == 401) Resultado.SinRed else Resultado.Rechazado(u.message)
            else -> Resultado.SinRed
        }
    } catch (_: IOException) {
        // Only `IOException` is caught here. Other exceptions reach the caller.
        Resultado.SinRed
    }

    fun sincronizarEnFondo(context: Context, incluirRechazados: Boolean = false) {
        val app = context.applicationContext
        // Fire-and-forget: the returned count is discarded, and the application context keeps no
        // Activity alive.
        alcance.launch {
            try {
                sincronizar(app, incluirRechazados)
            } catch (_: Exception) {
                // The entry stays queued and the next sync tries again.
            }
        }
    }

    /**
     * Recorre la cola del usuario activo de forma secuencial y se detiene ante la primera caída de red.
     */
    suspend fun sincronizar(context: Context, incluirRechazados: Boolean = false): Int {
        // When logged out, returns 0 without taking the mutex.
        if (!SessionManager(context).isLogged()) return 0
        var aplicados = 0
        // Serializes syncs so the callback and a manual call never send the same entry at once.
        mutex.withLock {
            _enviando.value = true
            try {
            // Loops over a filtered snapshot, so removals during the loop don't affect it. Passing
            // `incluirRechazados` retries entries already marked with an error.
            for (cobro in delUsuario(_todos.value, context).filter { incluirRechazados || it.error == null }) {
                // Example: with queue A, B, C, A returns `Ok` and is removed, B is rejected and
                // marked, and C gets `SinRed`, so the loop ends and 1 is returned.
                when (val r = enviar(context, cobro, true)) {
                    is Resultado.Ok -> { descartar(context, cobro.uid); aplicados++ }
                    // Queda en cola marcado con el motivo; las sincronizaciones automáticas ya no lo reintentan.
                    is Resultado.Rechazado -> cambiar(context) { lista ->
                        lista.map { if (it.uid == cobro.uid) it.copy(error = r.motivo) else it }
                    }
                    // Stops at the first network failure. Later entries stay queued unchanged.
                    Resultado.SinRed -> break
                }
            }
            } finally {
                // Runs even if `enviar` throws, so `enviando` never stays true.
                _enviando.value = false
            }
            // Avisa a las pantallas que hubo cobros aplicados.
            if (aplicados > 0) Refresco.avisar()
        }
        return aplicados
    }

    /**
     * Locks on the object so concurrent read-modify-write calls can't lose each other's changes.
     */
    private fun cambiar(context: Context, f: (List<CobroPendiente>) -> List<CobroPendiente>) {
        synchronized(this) {
            val nueva = f(_todos.value)
            // The flow updates before the disk write, so observers may briefly see a list that is
            // not yet stored.
            _todos.value = nueva
            // commit (no apply) escribe de forma síncrona.
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CLAVE, gson.toJson(nueva)).commit()
        }
    }

    private fun leer(context: Context): List<CobroPendiente> = try {
        // A missing key or a JSON `null` yields an empty list. Unreadable stored data falls to the
        // catch and also gives an empty list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLAVE, null)?.let { gson.fromJson<List<CobroPendiente>>(it, tipoLista).orEmpty() }.orEmpty()
    } catch (_: Exception) {
        emptyList()
    }
}
