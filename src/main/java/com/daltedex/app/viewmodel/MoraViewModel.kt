/*
 * Loads two collection lists from AdminRepository, overdue debtors and overdue installments, into
 * StateFlows, and reloads them when the collector or overdue-bracket filter changes. Sending a
 * collection notice and creating or cancelling a payment offer each allow one request at a time.
 * On success they patch the matching row of the debtor list in place rather than reloading it.
 * One-shot results stay in their flows until the Activity clears them with avisoConsumido,
 * errorVisto or limpiarOferta.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Refresco
import com.daltedex.app.models.ApiEnvelope
import com.daltedex.app.models.AvisoCobranza
import com.daltedex.app.models.AvisoEnviado
import com.daltedex.app.models.CuotasVencidasData
import com.daltedex.app.models.Moroso
import com.daltedex.app.models.MorososData
import com.daltedex.app.models.OfertaGuardada
import com.daltedex.app.models.OfertaPago
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Cobranzas: morosos y cuotas vencidas, con los filtros de cobrador y tramo
 * de mora, los avisos de cobranza y las ofertas de pago.
 */
class MoraViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * One repository per ViewModel, built with the Application context.
     */
    private val repo = AdminRepository(app)

    /**
     * Both lists start as Loading, so the UI shows a spinner until the first cargarMorosos or
     * cargarVencidas call finishes.
     */
    private val _morosos = MutableStateFlow<UiState<MorososData>>(UiState.Loading)
    val morosos: StateFlow<UiState<MorososData>> = _morosos

    private val _vencidas = MutableStateFlow<UiState<CuotasVencidasData>>(UiState.Loading)
    val vencidas: StateFlow<UiState<CuotasVencidasData>> = _vencidas

    /** Filtros activos: cobrador y tramo de mora. */
    private val _cobrador = MutableStateFlow(0)   // 0 = todos
    /**
     * The repository never receives the value 0: both load calls turn it into null, which requests
     * every collector.
     */
    val cobrador: StateFlow<Int> = _cobrador

    private val _mora = MutableStateFlow("")      // ""  = todos los tramos
    val mora: StateFlow<String> = _mora

    /**
     * Holds the last page requested by cargarVencidas, which writes it and then reads it inside
     * its own coroutine.
     */
    private var pagina = 1

    /**
     * `avisando` guarda el crédito cuyo aviso está en curso (0 = ninguno) y
     * bloquea nuevos envíos mientras tanto.
     *
     * `avisoListo` es el aviso enviado, pendiente de que la Activity lo
     * consuma; `errorAviso` lleva el mensaje de error del envío.
     */
    private val _avisoListo = MutableStateFlow<AvisoListo?>(null)
    val avisoListo: StateFlow<AvisoListo?> = _avisoListo

    /**
     * Stores the prestamoId being sent, so 0 works as the idle marker and a credit with id 0 could
     * not be told apart from idle.
     */
    private val _avisando = MutableStateFlow(0)
    val avisando: StateFlow<Int> = _avisando

    private val _errorAviso = MutableStateFlow<String?>(null)
    val errorAviso: StateFlow<String?> = _errorAviso

    fun avisoConsumido() { _avisoListo.value = null }
    fun errorVisto() { _errorAviso.value = null }

    /**
     * Pide al servidor el envío del aviso de cobranza del crédito `prestamoId`
     * con el `tipo` indicado. Con éxito, la fila se marca al vuelo con el
     * conteo +1 y el aviso queda en `avisoListo` para la Activity.
     */
    fun avisar(prestamoId: Int, tipo: String = "") {
        // Un solo envío a la vez.
        if (_avisando.value != 0) return
        // Set synchronously before launching, so a second tap on the main thread is already
        // rejected by the guard above.
        _avisando.value = prestamoId
        viewModelScope.launch {
            try {
                // aUiState turns the Retrofit response into Ok or Error, and thrown network
                // exceptions fall through to the catch below.
                val r = aUiState(repo.avisarCobranza(prestamoId, tipo))
                when (r) {
                    // Al vuelo: la fila muestra el aviso recién registrado.
                    is UiState.Ok -> {
                        marcarAvisado(prestamoId, r.data)
                        _avisoListo.value = AvisoListo(prestamoId, r.data)
                    }
                    // Error del servidor.
                    is UiState.Error -> _errorAviso.value = r.message
                    else -> {}
                }
            } catch (e: Exception) {
                // Exceptions become a readable text through mensajeAmigable rather than a raw
                // message.
                _errorAviso.value = mensajeAmigable(e)
            } finally {
                // Reset in finally so sending is unlocked again after success, server error,
                // exception or coroutine cancellation.
                _avisando.value = 0
            }
        }
    }

    /** Empuja el aviso registrado a la fila de `morosos` sin refetchear. */
    private fun marcarAvisado(prestamoId: Int, a: AvisoEnviado) {
        // If the debtor list is not Ok (still loading or failed), the row patch is skipped, yet
        // avisar still publishes avisoListo.
        val cur = (_morosos.value as? UiState.Ok)?.data ?: return
        // Only the matching row gets a new ultimoAviso with id 0 and sender "tú", and its count is
        // the previous total plus one: a total of 2 becomes 3, and no previous notice gives 1.
        val morosos = cur.morosos.map { m ->
            if (m.prestamoId != prestamoId) m else m.copy(
                ultimoAviso = AvisoCobranza(
                    0,
                    "tú",
                    a.tipo,
                    a.tipoNombre,
                    (m.ultimoAviso?.total ?: 0) + 1,
                ),
            )
        }
        // Emits a new copied MorososData so collectors see a changed value without refetching.
        _morosos.value = UiState.Ok(cur.copy(morosos = morosos))
    }

    // -------- Ofertas de pago --------------

    private val _formOferta = MutableStateFlow<FormState>(FormState.Idle)
    val formOferta: StateFlow<FormState> = _formOferta

    /** Vuelve el formulario de oferta a Idle. */
    fun limpiarOferta() { _formOferta.value = FormState.Idle }

    /**
     * Crea la oferta de pago de UN crédito. Con éxito, la fila recibe la
     * `oferta` que devuelve el servidor y se llama a `Refresco.avisar()`.
     */
    fun crearOferta(
        prestamoId: Int, alcance: String, montoPagar: Double,
        vence: String, perdonaMora: Boolean, nota: String,
    ) = guardarOferta(prestamoId, "Oferta guardada.") {
        repo.crearOferta(prestamoId, alcance, montoPagar, vence, perdonaMora, nota)
    }

    /** Anula la oferta vigente del crédito. */
    fun anularOferta(prestamoId: Int) = guardarOferta(
        prestamoId, "Oferta anulada. La deuda del cliente no cambió.",
    ) { repo.anularOferta(prestamoId) }

    /** El mismo ciclo hacia el servidor para crear y para anular. */
    private fun guardarOferta(
        prestamoId: Int, mensajeOk: String,
        llamada: suspend () -> Response<ApiEnvelope<OfertaGuardada>>,
    ) {
        // Ignores the call while a save is already in progress.
        if (_formOferta.value is FormState.Guardando) return
        viewModelScope.launch {
            // Guardando is published first so the form can show progress, then replaced by the
            // outcome of the try expression.
            _formOferta.value = FormState.Guardando
            _formOferta.value = try {
                when (val r = aUiState(llamada())) {
                    is UiState.Ok -> {
                        // The row takes the oferta returned by the server for both create and
                        // cancel, and only then is Refresco.avisar() called.
                        ponerOferta(prestamoId, r.data.oferta)
                        Refresco.avisar()
                        FormState.Ok(mensajeOk)
                    }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                // Exceptions end the form in Error with the mensajeAmigable text, so the form
                // never stays in Guardando.
                FormState.Error(mensajeAmigable(e))
            }
        }
    }

    /** Pone la oferta recién guardada en la fila sin refetchear todo. */
    private fun ponerOferta(prestamoId: Int, oferta: OfertaPago?) {
        // Like marcarAvisado, this does nothing unless the debtor list is currently Ok.
        val cur = (_morosos.value as? UiState.Ok)?.data ?: return
        val morosos = cur.morosos.map { m ->
            if (m.prestamoId == prestamoId) m.copy(oferta = oferta) else m
        }
        _morosos.value = UiState.Ok(cur.copy(morosos = morosos))
    }

    /** Aviso recién enviado por el servidor, pendiente de que la Activity lo muestre. */
    data class AvisoListo(val prestamoId: Int, val aviso: AvisoEnviado)

    private var cargaMorosos: Job? = null
    private var cargaVencidas: Job? = null

    fun cargarMorosos() {
        cargaMorosos?.cancel()
        cargaMorosos = viewModelScope.launch {
            _morosos.value = UiState.Loading
            _morosos.value = try {
                // takeIf maps the filter, so collector 5 is sent as 5 and 0 as null.
                aUiState(repo.morosos(_cobrador.value.takeIf { it > 0 }))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    fun cargarVencidas(nuevaPagina: Int = 1) {
        // Out-of-range pages are clamped, so 0 or -2 become page 1.
        pagina = nuevaPagina.coerceAtLeast(1)
        cargaVencidas?.cancel()
        cargaVencidas = viewModelScope.launch {
            _vencidas.value = UiState.Loading
            _vencidas.value = try {
                val cob = _cobrador.value.takeIf { it > 0 }
                // A blank bracket such as "" or " " is sent as null, meaning all brackets.
                val mora = _mora.value.ifBlank { null }
                // The first filter argument is always null here.
                aUiState(repo.cuotasVencidas(null, cob, mora, pagina))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    /**
     * The collector filter applies to both lists, so both reload and overdue installments restart
     * at page 1.
     */
    fun elegirCobrador(id: Int) { _cobrador.value = id; cargarMorosos(); cargarVencidas(1) }
    /**
     * The bracket filter only affects overdue installments, so the debtor list is not reloaded.
     */
    fun elegirMora(m: String) { _mora.value = m; cargarVencidas(1) }
}
