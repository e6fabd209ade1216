/*
 * Backs the route screen: it loads the client list from the server, falls back to the locally
 * cached route when offline, and overlays payments that were saved without connection so the
 * screen shows reduced balances. `cargar` writes the raw list into `_state`, and `ruta` combines
 * that list with `pendientes` to build what is displayed. For collectors, every load also
 * refreshes the day summary, the cash-box settlement and the count of open notices, all in
 * parallel. Quick payments, route reordering and cash-box requests report through the single
 * `_mensajeCobro` channel. `_cobrando` is a shared busy flag, so a payment and a route save never
 * run at the same time.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.CacheRuta
import com.daltedex.app.core.CobroPendiente
import com.daltedex.app.core.CobrosSinConexion
import com.daltedex.app.core.Refresco
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.ClienteRuta
import com.daltedex.app.models.DashboardData
import com.daltedex.app.models.LiquidacionData
import com.daltedex.app.repository.AdminRepository
import com.daltedex.app.repository.DashboardRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * `_state` and `pendientes` are declared above the `init` block, so they already exist when `init`
 * calls `cargar` and `recargarCuandoCambien`.
 */
class RutaViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Supplies the client list, the dashboard, notices, route ordering and cash-box requests. The
     * settlement itself comes from `admin`.
     */
    private val repository = DashboardRepository(application)
    private val admin = AdminRepository(application)
    /**
     * Role, permission and name checks all go through this manager, so `titulo`, `filtrar` and
     * `cargar` can behave differently depending on who is logged in.
     */
    private val authManager = AuthManager(application)

    /** Hora (HH:MM) en que se pidió la caja hoy. null = todavía no la ha pedido. */
    private val _cajaPedida = MutableStateFlow<String?>(null)
    /**
     * Set from the server reply in `pedirCaja`, re-derived from open notices in `cargarAvisos`,
     * and cleared once `cargarCaja` sees the box open.
     */
    val cajaPedida: StateFlow<String?> = _cajaPedida
    /**
     * Guard read at the top of `pedirCaja`; the `finally` block resets it on every outcome.
     */
    private val _pidiendoCaja = MutableStateFlow(false)
    val pidiendoCaja: StateFlow<Boolean> = _pidiendoCaja

    /** Fecha de hoy en palabras; se actualiza cuando cambia el día. */
    val fechaDeHoy: StateFlow<String> =
        Reloj.hoy
            .map { Reloj.hoyHablado() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, Reloj.hoyHablado())

    /**
     * Holds the unmodified server list or cached list; the offline overlay is applied only in
     * `ruta`, so a reload always starts from real server figures.
     */
    private val _state = MutableStateFlow<UiState<List<ClienteRuta>>>(UiState.Loading)
    val state: StateFlow<UiState<List<ClienteRuta>>> = _state

    /**
     * Only read by `filtrar` when it is called, so changing it does not refilter on its own.
     */
    private val _busqueda = MutableStateFlow("")
    val busqueda: StateFlow<String> = _busqueda

    /**
     * Stays null for non-collectors, because `cargarResumen` only runs for collectors.
     */
    private val _resumen = MutableStateFlow<DashboardData?>(null)
    val resumen: StateFlow<DashboardData?> = _resumen

    /** Estado de caja (solo cobradores): liquidación del día, abierta o cerrada. */
    private val _caja = MutableStateFlow<LiquidacionData?>(null)
    /**
     * `cargarCaja` keeps the last value it saw when a request fails, and compares the old and new
     * values to detect the box being opened.
     */
    val caja: StateFlow<LiquidacionData?> = _caja

    /** Cantidad de avisos de caja sin atender (badge del buzón en el resumen). */
    private val _avisosAbiertos = MutableStateFlow(0)
    /**
     * Falls to 0 whenever the notices request fails.
     */
    val avisosAbiertos: StateFlow<Int> = _avisosAbiertos

    /** Desde cuándo se muestra la ruta guardada sin conexión. null = la lista es en vivo. */
    private val _sinConexionDesde = MutableStateFlow<Long?>(null)
    /**
     * Holds the timestamp stored with the cached route, or the moment the connection was lost when
     * no cache existed. It is reset to null on the next successful load.
     */
    val sinConexionDesde: StateFlow<Long?> = _sinConexionDesde

    /** Cobros guardados sin conexión de este usuario. */
    val pendientes: StateFlow<List<CobroPendiente>> =
        CobrosSinConexion.todos
            .map { todos -> CobrosSinConexion.delUsuario(todos, application) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Hay un envío de pendientes en curso. */
    val enviandoPendientes: StateFlow<Boolean> = CobrosSinConexion.enviando

    /**
     * La ruta en pantalla: la lista del servidor MENOS los cobros guardados sin conexión. Se arma
     * aparte de `_state`, que queda intacto.
     */
    val ruta: StateFlow<UiState<List<ClienteRuta>>> =
        combine(_state, pendientes) { estado, pend ->
            if (estado is UiState.Ok && pend.isNotEmpty()) {
                // Each item is reduced by its own loan's pending amount. Items with nothing
                // pending come back unchanged from `descontar`.
                UiState.Ok(estado.data.map { descontar(it, pend) })
            } else estado
        }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * Every reload that `recargarCuandoCambien` triggers goes through the same `cargar`, so its
     * rules for collectors and offline mode apply to those reloads too.
     */
    init {
        CobrosSinConexion.iniciar(application)
        cargar()
        // Recarga la ruta cuando se avisa de cambios.
        recargarCuandoCambien { cargar() }
    }

    /** Cobro (u orden de ruta) en curso. */
    private val _cobrando = MutableStateFlow(false)
    /**
     * Shared by `cobroRapido` and `guardarOrden`, so starting either one blocks the other until
     * its `finally` block runs.
     */
    val cobrando: StateFlow<Boolean> = _cobrando
    private val _mensajeCobro = MutableStateFlow<String?>(null)
    /**
     * One message slot for all actions; a newer message replaces an older one until the UI calls
     * `limpiarMensajeCobro`.
     */
    val mensajeCobro: StateFlow<String?> = _mensajeCobro

    /** "Mi ruta" para cobradores, "Clientes y préstamos" para el resto. */
    fun titulo() = if (authManager.esCobrador()) "Mi ruta" else "Clientes y préstamos"

    fun esCobrador() = authManager.esCobrador()

    fun nombreUsuario() = authManager.nombre()

    /**
     * "Pedir abrir caja": el cobrador avisa a la oficina para que le abran (o reabran) la caja del
     * día. NO la abre él.
     */
    fun pedirCaja() {
        // Evita lanzar dos pedidos a la vez.
        if (_pidiendoCaja.value) return
        // The flag is set inside the coroutine, and the `finally` block always clears it.
        viewModelScope.launch {
            _pidiendoCaja.value = true
            try {
                // `aUiState` turns the repository reply into Ok or Error. Exceptions thrown by the
                // call are handled by the `catch` below.
                val res = aUiState(repository.pedirCaja())
                if (res is UiState.Ok) {
                    // `pedidoEn` in the form "YYYY-MM-DD HH:MM:SS" shows as "HH:MM". A missing or
                    // shorter value shows as "ahora".
                    val lbl = res.data.pedidoEn?.let { horaDe(it) } ?: "ahora"
                    _cajaPedida.value = lbl
                    // A duplicate request takes precedence over the type check, so a repeated
                    // reopen request still gets the "already requested" text.
                    _mensajeCobro.value = if (res.data.duplicado)
                        "Ya lo habías pedido. La oficina ya tiene tu aviso."
                    else if (res.data.tipo == "reabrir_caja")
                        "Listo: la oficina recibió tu pedido para reabrir la caja."
                    else "Listo: la oficina recibió tu pedido para abrir la caja."
                    // `cargarAvisos` recomputes `_cajaPedida` from the server's open notices, so
                    // the label set just above can be replaced, or cleared if no matching notice
                    // of today is found.
                    cargarAvisos()    // refresca el badge del buzón en el resumen
                } else if (res is UiState.Error) {
                    // On an error reply the pending-request label is left untouched.
                    _mensajeCobro.value = res.message
                    // Refresca el estado de la caja (por ejemplo, si ya estaba abierta).
                    cargarCaja()
                }
            } catch (e: Exception) {
                // Covers exceptions thrown while calling the repository; the guard is still
                // released in `finally`.
                _mensajeCobro.value = mensajeAmigable(e)
            } finally {
                _pidiendoCaja.value = false
            }
        }
    }

    /** Hora local "HH:MM" de una fecha ISO "YYYY-MM-DD HH:MM:SS". */
    private fun horaDe(fechaHora: String?): String? =
        if (fechaHora != null && fechaHora.length >= 16) fechaHora.substring(11, 16) else null

    /**
     * Only delegates to the auth manager; no state in this view model is reset here.
     */
    fun salir() = authManager.logout()
    /** Saludo personal: "Bienvenido, <nombre>" con la primera palabra del nombre. */
    fun saludo(): String {
        // A blank name trims to "", which splits into [""], so the greeting has no name. Only the
        // text before the first single space is used.
        val primero = authManager.nombre().trim().split(" ").firstOrNull().orEmpty()
        return if (primero.isBlank()) "Bienvenido" else "Bienvenido, $primero"
    }

    /**
     * Descuenta en pantalla lo que ya se cobró sin internet: baja el saldo y lo que toca cobrar y,
     * si el abono no completa la cuota actual, la cuota muestra lo que falta.
     */
    private fun descontar(item: ClienteRuta, pend: List<CobroPendiente>): ClienteRuta {
        // Sums the pending offline payments for this item's loan only. Other installments of the
        // same client are not affected.
        val monto = CobrosSinConexion.montoPendiente(pend, item.prestamoId)
        // Zero or negative means nothing is pending, and the original item is returned.
        if (monto <= 0) return item
        // Falls back to the regular installment amount when the server gave no partial remainder.
        val cuotaActual = item.cuotaPendienteActual ?: item.montoCuota
        // Balance and amount due are floored at zero. Example: installment 30, pending 10 shows an
        // installment of 20. Pending 30 fails the 29.991 threshold, so the installment keeps its
        // original amount.
        val aCobrar = (item.aCobrar - monto).coerceAtLeast(0.0)
        // Solo se ajusta la cuota cuando el abono cae dentro de la cuota actual.
        return item.copy(
            saldo = (item.saldo - monto).coerceAtLeast(0.0),
            aCobrar = aCobrar,
            montoCuota = if (monto < cuotaActual - 0.009) cuotaActual - monto else item.montoCuota
        )
    }

    /** Sube los cobros guardados sin conexión ahora mismo y avisa el resultado. */
    fun enviarPendientes() {
        // The outcome is reported only through `_mensajeCobro`.
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            // `n` is the number of payments sent in this run.
            val n = CobrosSinConexion.sincronizar(ctx, true)
            // Counts only this user's entries still stored after the sync.
            val quedan = CobrosSinConexion.delUsuario(CobrosSinConexion.todos.value, ctx).size
            // The connectivity check is reached only when nothing was sent, so a partial send
            // never reports "no internet".
            _mensajeCobro.value = when {
                n > 0 && quedan == 0 -> "Listo: se enviaron $n cobro(s)."
                n > 0 -> "Se enviaron $n. Quedan $quedan por revisar."
                !CobrosSinConexion.hayInternet(ctx) ->
                    "Todavía no hay internet. Se enviarán solos al volver la señal."
                else -> "No se pudieron enviar. Revisa el motivo en cada cobro."
            }
        }
    }

    /** Descarta un cobro guardado sin conexión. */
    fun descartarPendiente(uid: String) {
        // Removes the entry from the shared store; `pendientes` and `ruta` update through their
        // flows.
        CobrosSinConexion.descartar(getApplication<Application>(), uid)
    }

    /** Si el usuario tiene permiso para registrar pagos. */
    fun puedeCobrar() = authManager.puede("pagos.registrar")

    /** Cobra una cuota desde la ruta; sin internet, el cobro queda guardado en el celular. */
    fun cobroRapido(
        item: ClienteRuta,
        monto: Double,
        metodo: String,
        referencia: String?,
        onListo: () -> Unit
    ) {
        // Validated before the busy check, so a bad amount is reported even while another
        // operation is running.
        if (monto <= 0) { _mensajeCobro.value = "Ingresa un monto mayor a cero."; return }
        // Ya hay un cobro en curso.
        if (_cobrando.value) return
        // Built before the launch so the same payment object is available both for sending and for
        // saving offline.
        val ctx = getApplication<Application>()
        // El cobro se arma antes del envío para poder guardarlo si no hay señal.
        val cobro = CobrosSinConexion.nuevo(ctx, item, monto, metodo, referencia)
        // Once inside, the busy flag stays set until the `finally` block, whatever the result.
        viewModelScope.launch {
            _cobrando.value = true
            try {
                // Sin señal, ni intentamos el envío: se guarda tal cual.
                val res = if (CobrosSinConexion.hayInternet(ctx))
                    CobrosSinConexion.enviar(ctx, cobro, false)
                else CobrosSinConexion.Resultado.SinRed
                // `SinRed` is reached either from the pre-check or when `enviar` itself reports no
                // network; both paths save the payment.
                when (res) {
                    is CobrosSinConexion.Resultado.Ok -> {
                        // The balance shown is the one returned by the server, not one computed
                        // locally.
                        _mensajeCobro.value = "Cobrado ${dineroExacto(monto)} a ${item.cliente ?: ""}. " +
                            "Saldo: ${dineroExacto(res.saldo)}"
                        // Called before the reload, so the caller can close its form.
                        onListo()
                        // Reloads with `cargar` and then notifies other screens through
                        // `Refresco`.
                        cargar()                // refresca la ruta y lo que toca hoy
                        Refresco.avisar()       // y avisa al resto de pantallas
                    }
                    is CobrosSinConexion.Resultado.SinRed -> {
                        // Once saved, the payment enters `pendientes`, and `ruta` immediately
                        // shows the reduced balance.
                        CobrosSinConexion.guardar(ctx, cobro)   // se reenvía solo al volver la señal
                        _mensajeCobro.value = "Sin internet: el cobro de ${dineroExacto(monto)} " +
                            "quedó guardado y se enviará solo al volver la señal."
                        // The callback also runs here; only the rejection path leaves the caller's
                        // form open.
                        onListo()
                    }
                    is CobrosSinConexion.Resultado.Rechazado ->
                        _mensajeCobro.value = res.motivo
                }
            } catch (e: Exception) {
                // An exception skips both the callback and the offline save.
                _mensajeCobro.value = mensajeAmigable(e)
            } finally {
                // Se libera siempre, sea cual sea el desenlace.
                _cobrando.value = false
            }
        }
    }

    /**
     * Called by the UI after it shows the message.
     */
    fun limpiarMensajeCobro() { _mensajeCobro.value = null }

    /** Guarda el orden de ruta en el servidor y refresca la lista. */
    fun guardarOrden(ids: List<Int>, onListo: () -> Unit) {
        // An empty list is ignored silently, and so is any call while a payment or another save is
        // running.
        if (_cobrando.value || ids.isEmpty()) return
        viewModelScope.launch {
            _cobrando.value = true
            try {
                // `ids` is sent in the order given; the server's reply decides success.
                val res = aUiState(repository.guardarOrdenRuta(ids))
                if (res is UiState.Ok) {
                    _mensajeCobro.value = "Orden de ruta guardado."
                    onListo()
                    // The reload brings the list back in the saved order.
                    cargar()    // refresca: ahora viene en el orden guardado
                } else if (res is UiState.Error) {
                    _mensajeCobro.value = res.message
                }
            } catch (e: Exception) {
                _mensajeCobro.value = mensajeAmigable(e)
            } finally {
                _cobrando.value = false
            }
        }
    }

    /**
     * Recarga la ruta y, para cobradores, el resumen, la caja y los avisos, todos a la vez. El Job
     * devuelto termina cuando terminan todos. Sin conexión se muestra la última ruta guardada.
     */
    fun cargar(): Job {
        // Runs in parallel with the collector extras below.
        val principal = viewModelScope.launch {
            // Shows Loading only when nothing usable is on screen, so a refresh keeps the current
            // list visible.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            val ctx = getApplication<Application>()
            // Three outcomes: an Ok or Error `UiState`, null for an `IOException` (no connection
            // or timeout), or Error for any other exception.
            val red = try { aUiState(repository.clientes()) }
                catch (e: IOException) { null }   // sin conexión o demoró demasiado
                catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
            when {
                red is UiState.Ok -> {
                    // Every successful load overwrites the offline cache with the fresh list.
                    CacheRuta.guardar(ctx, red.data)
                    // Clears the offline banner once live data arrives.
                    _sinConexionDesde.value = null
                    _state.value = red
                    // Al volver la señal, sube lo que se guardó durante el corte.
                    if (pendientes.value.isNotEmpty()) CobrosSinConexion.sincronizarEnFondo(ctx)
                }
                // Sin conexión: la última ruta guardada, con el aviso arriba.
                red == null -> {
                    // Returns the cached list together with the time it was saved, or null when
                    // nothing is cached.
                    val guardada = CacheRuta.leer(ctx)
                    if (guardada != null) {
                        // The banner shows the cache's save time, not the current time.
                        _sinConexionDesde.value = guardada.second
                        // The cached list goes into `_state`, so pending payments are still
                        // subtracted from it in `ruta`.
                        _state.value = UiState.Ok(guardada.first)
                    } else if (_state.value is UiState.Ok) {
                        // Había datos en pantalla y se mantienen: el aviso es la señal, no un error.
                        _sinConexionDesde.value = _sinConexionDesde.value ?: System.currentTimeMillis()
                    } else {
                        // Reached only when there is no cache and nothing was shown before.
                        _state.value = UiState.Error("Sin conexión. Revisa tu internet.")
                    }
                }
                // Error del servidor: si ya hay una ruta en pantalla, se mantiene.
                _state.value is UiState.Ok -> {}
                else -> _state.value = red
            }
        }
        // Non-collectors skip the summary, cash-box and notice requests entirely.
        val extras = if (authManager.esCobrador())
            listOf(cargarResumen(), cargarCaja(), cargarAvisos())
        else emptyList()
        // The returned `Job` completes only after the main load and every extra have finished. For
        // a non-collector it waits on `principal` alone.
        return viewModelScope.launch { (extras + principal).joinAll() }
    }

    /** Datos de hoy para el resumen. Si falla, queda vacío. */
    private fun cargarResumen() = viewModelScope.launch {
        // Any failure or non-Ok reply leaves `d` as null, which blanks the summary instead of
        // keeping old data.
        val d = try {
            val res = aUiState(repository.dashboard())
            if (res is UiState.Ok) res.data else null
        } catch (e: Exception) { null }
        // Overwrites the summary on every call, including with null.
        _resumen.value = d
    }

    /** Vuelve a consultar el estado de la caja del día. */
    fun revisarCaja() = cargarCaja()

    /**
     * Called from `cargar` for collectors, from `revisarCaja`, and after a failed `pedirCaja`.
     */
    private fun cargarCaja() = viewModelScope.launch {
        // Captured before the request so the open transition can be detected afterwards.
        val antes = _caja.value
        val l = try {
            val res = aUiState(admin.liquidacion())
            if (res is UiState.Ok) res.data else null
        } catch (e: Exception) { null }
        // On failure an existing value is kept untouched.
        if (l == null) {
            // Sin respuesta no se tira el dato que ya había: se conserva lo último que se vio.
            if (antes == null) _caja.value = null
            return@launch
        }
        // Passes the server's notion of today to `Reloj`, which `fechaDeHoy` and `cargarAvisos`
        // depend on.
        Reloj.anotar(l.hoy)
        _caja.value = l
        // Se detecta la apertura (cerrada estaba → ahora abierta) y se avisa al cobrador.
        if (antes?.let { !it.hayCaja || !it.abierta } == true && l.hayCaja && l.abierta) {
            // The opening message fires only when a previous value existed. On the first load
            // (`antes` null) no message is shown; after a prior closed reading, an open one
            // triggers it.
            _cajaPedida.value = null
            _mensajeCobro.value = "Tu caja ya está abierta. Ya puedes cobrar."
            // Other screens reload because the box has changed state.
            Refresco.avisar()
        }
    }

    /** Cantidad de avisos de caja sin atender, sin pedir la liquidación completa. */
    private fun cargarAvisos() = viewModelScope.launch {
        // A failed or non-Ok reply makes `datos` null, which resets both the badge and the request
        // label.
        val datos = try {
            val res = aUiState(repository.avisos())
            if (res is UiState.Ok) res.data else null
        } catch (e: Exception) { null }
        // Falls back to 0 when `abiertas` or `datos` is missing.
        _avisosAbiertos.value = datos?.abiertas ?: 0

        // La caja figura como pedida si hay un aviso abierto de hoy para abrirla o reabrirla.
        val hoy = Reloj.hoyISO()
        // Matches by prefix: `creadoEn` must start with today's ISO date, so notices from earlier
        // days are ignored.
        val pedida = datos?.avisos
            ?.firstOrNull { a -> (a.tipo == "abrir_caja" || a.tipo == "reabrir_caja")
                && a.abierta && a.creadoEn?.startsWith(hoy) == true }
        // No matching notice clears the label. A match whose timestamp is shorter than 16
        // characters shows "hoy".
        _cajaPedida.value = pedida?.let { horaDe(it.creadoEn) ?: "hoy" }
    }

    /**
     * Only stores the text; callers must call `filtrar` again to see the effect.
     */
    fun buscar(texto: String) { _busqueda.value = texto }

    /**
     * Para cobradores deja solo los clientes que tocan cobrar hoy; luego filtra por la búsqueda
     * (cliente, teléfono o dirección).
     */
    fun filtrar(lista: List<ClienteRuta>): List<ClienteRuta> {
        // El cobrador ve SOLO los que le toca cobrar hoy. El resto ve todos.
        val base = if (authManager.esCobrador()) lista.filter { it.tocaHoy } else lista
        // Surrounding spaces are ignored, and a blank query returns the role-based list
        // unfiltered.
        val q = _busqueda.value.trim()
        if (q.isEmpty()) return base
        // Null fields count as empty text; a client matches if any one of the three fields
        // contains the query, ignoring case.
        return base.filter {
            (it.cliente ?: "").contains(q, ignoreCase = true) ||
            (it.telefono ?: "").contains(q, ignoreCase = true) ||
            (it.direccion ?: "").contains(q, ignoreCase = true)
        }
    }

    /** Clientes distintos que tocan cobrar hoy (uno = una parada). */
    fun clientesDeHoy(lista: List<ClienteRuta>) =
        lista.filter { it.tocaHoy }.map { it.clienteId }.distinct().size

    /** Cuotas que tocan cobrar hoy (un cliente puede deber varias a la vez). */
    fun cobrosDeHoy(lista: List<ClienteRuta>) =
        lista.count { it.tocaHoy }

    /** Lo que se debe cobrar hoy en total. */
    fun totalDeHoy(lista: List<ClienteRuta>) =
        lista.filter { it.tocaHoy }.sumOf { it.aCobrar }
}
