/*
 * Holds the cash-box screen state and runs every cash operation against AdminRepository. cargar
 * fetches the CajaData for the viewed day into state and adopts the day the server answered, so
 * later opening and disbursement requests target that same day. Every write goes through ejecutar,
 * which moves the form flow from Guardando to Ok or Error and calls Refresco.avisar on success.
 * The ledger and the list of loans without a disbursement live in their own flows and are loaded
 * only on request.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Refresco
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.AbrirCajaRequest
import com.daltedex.app.models.CajaData
import com.daltedex.app.models.CerrarCajaRequest
import com.daltedex.app.models.CreadoResult
import com.daltedex.app.models.DesembolsoRequest
import com.daltedex.app.models.MovimientoRequest
import com.daltedex.app.models.MovimientosData
import com.daltedex.app.models.PrestamoSinDesembolso
import com.daltedex.app.models.SolicitudCaja
import com.daltedex.app.models.TransferenciaRequest
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Gestión de las cajas: ver el estado del día, abrir caja
 *  (oficina o cobrador), movimientos (entrada/salida), y cerrar. */
class CajaViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)

    private val _state = MutableStateFlow<UiState<CajaData>>(UiState.Loading)
    val state: StateFlow<UiState<CajaData>> = _state

    /**
     * Reports the result of the last write; it stays Ok or Error until limpiar sets it back to
     * Idle.
     */
    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    /** Fecha que se está viendo; vacío = la server decide. */
    private var dia: String = ""

    private var cargaJob: Job? = null

    init {
        cargar()
        // Loads once at construction, then hands cargar to recargarCuandoCambien with this view
        // model as owner.
        recargarCuandoCambien(this) { cargar() }
    }

    fun cargar() {
        cargaJob?.cancel()
        cargaJob = viewModelScope.launch {
            // Loading is shown only while there is no Ok data yet, so a refresh keeps the previous
            // data on screen until the answer arrives.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                // A blank dia is sent as null. After the first Ok, dia holds the server's day, so
                // later loads ask for that day explicitly.
                val r = aUiState(repo.caja(dia.ifBlank { null }))
                if (r is UiState.Ok) {                       // el "hoy" calendario lo da la server
                    dia = r.data.dia
                    Reloj.anotar(r.data.hoy)
                }
                r
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }

    /**
     * The Guardando check runs before launch, so a second tap while a write is pending is dropped.
     * Any result other than Ok or Error sets the form back to Idle, and thrown exceptions become
     * Error through mensajeAmigable.
     */
    private fun ejecutar(exito: String, bloque: suspend () -> UiState<CreadoResult>) {
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                when (val r = bloque()) {
                    is UiState.Ok -> { Refresco.avisar(); FormState.Ok(exito) }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) { FormState.Error(mensajeAmigable(e)) }
        }
    }

    /**
     * Like abrirCobrador, it sends the viewed day, or null while no day is known yet.
     */
    fun abrirOficina(base: Double) = ejecutar("Caja de oficina abierta.") {
        aUiState(repo.abrirCaja(AbrirCajaRequest("oficina", base, dia.ifBlank { null })))
    }

    fun abrirCobrador(cobradorId: Int, base: Double) = ejecutar("Caja abierta.") {
        aUiState(repo.abrirCaja(AbrirCajaRequest("cobrador", base, dia.ifBlank { null }, cobradorId)))
    }

    fun movimiento(cajaId: Int, tipo: String, concepto: String, monto: Double) =
        ejecutar("Movimiento registrado.") {
            aUiState(repo.movimiento(MovimientoRequest(cajaId, tipo, concepto, monto)))
        }

    fun cerrar(cajaId: Int, contado: Double, nota: String, entregado: Double? = null) =
        ejecutar("Caja cerrada.") {
            // A blank note is sent as null; entregado stays null unless the caller passes it.
            aUiState(repo.cerrarCaja(CerrarCajaRequest(cajaId, contado, nota.ifBlank { null }, entregado)))
        }

    /**
     * The chosen day is sent as is, then replaced by the day in the server's answer on Ok.
     */
    fun verDia(nuevo: String) { dia = nuevo; cargar() }
    fun diaActual(): String = dia

    // ===== Aprobaciones / recepción de entregas =====

    fun reabrir(cajaId: Int) = ejecutar("Caja reabierta.") {
        aUiState(repo.reabrirCaja(cajaId))
    }

    /**
     * The message uses the request's cobrador name, or "cobrador" when it is null, and esReabrir
     * picks "reabierta" over "abierta".
     */
    fun aprobarSolicitud(s: SolicitudCaja, base: Double) = ejecutar(
        "Caja de ${s.cobrador ?: "cobrador"} ${if (s.esReabrir) "reabierta" else "abierta"}.",
    ) { aUiState(repo.aprobarSolicitudCaja(s.id, base)) }

    fun rechazarSolicitud(id: Int, motivo: String) = ejecutar("Solicitud rechazada.") {
        aUiState(repo.rechazarSolicitudCaja(id, motivo.trim()))
    }

    fun recibirEntrega(movId: Int, oficinaId: Int) = ejecutar("Entrega recibida en la oficina.") {
        aUiState(repo.recibirEntrega(movId, oficinaId))
    }

    /** Entrega del REMANENTE del cobrador a la caja de la oficina. */
    fun entregarRemanente(cajaId: Int, oficinaId: Int, monto: Double, obs: String) =
        ejecutar("Remanente entregado a la oficina.") {
            aUiState(repo.entregarCaja(cajaId, oficinaId, monto, obs.trim().ifBlank { null }))
        }

    fun revisarDiferencia(cajaId: Int, aprobar: Boolean, nota: String) =
        ejecutar(if (aprobar) "Diferencia aprobada." else "Diferencia rechazada.") {
            // The boolean is sent as the string "aprobada" or "rechazada"; a blank note becomes
            // null.
            aUiState(repo.revisarDiferencia(cajaId, if (aprobar) "aprobada" else "rechazada", nota.trim().ifBlank { null }))
        }

    // ===== Ledger: ver movimientos =====

    private val _movimientos = MutableStateFlow<UiState<MovimientosData>?>(null)
    /**
     * Null means no ledger is open; cerrarMovimientos sets it back to null.
     */
    val movimientos: StateFlow<UiState<MovimientosData>?> = _movimientos

    fun verMovimientos(cajaId: Int) {
        viewModelScope.launch {
            // Unlike cargar, this always shows Loading first, so data from another cajaId never
            // stays visible.
            _movimientos.value = UiState.Loading
            _movimientos.value = try { aUiState(repo.movimientosCaja(cajaId)) }
            catch (e: Exception) { UiState.Error(mensajeAmigable(e)) }
        }
    }
    fun cerrarMovimientos() { _movimientos.value = null }

    // ===== Desembolsos =====

    private val _sinDesembolso = MutableStateFlow<List<PrestamoSinDesembolso>>(emptyList())
    val sinDesembolso: StateFlow<List<PrestamoSinDesembolso>> = _sinDesembolso

    fun cargarSinDesembolso() {
        viewModelScope.launch {
            // Errors and failures both leave an empty list, so the screen cannot tell "none
            // pending" from a failed load.
            _sinDesembolso.value = try {
                val r = aUiState(repo.prestamosSinDesembolso(dia.ifBlank { null }))
                (r as? UiState.Ok)?.data ?: emptyList()
            } catch (e: Exception) { emptyList() }
        }
    }
    fun desembolso(cajaId: Int, prestamoId: Int?, monto: Double, concepto: String) =
        ejecutar("Desembolso registrado.") {
            aUiState(repo.desembolso(DesembolsoRequest(cajaId, prestamoId, monto, concepto.trim())))
        }

    /** Anular un movimiento. Refresca el ledger al terminar. */
    fun anularMovimiento(movimientoId: Int, cajaId: Int) =
        ejecutar("Movimiento anulado.") {
            val r = aUiState(repo.anularMovimiento(movimientoId))
            // verMovimientos starts its own coroutine, so the ledger reloads separately while
            // ejecutar finishes the form result.
            if (r is UiState.Ok) verMovimientos(cajaId)   // recarga el ledger mostrado
            r
        }

    // ===== Pasar dinero entre cajas =====

    fun transferir(origen: Int, destino: Int, monto: Double, concepto: String) =
        ejecutar("Transferencia registrada.") {
            aUiState(repo.transferencia(TransferenciaRequest(origen, destino, monto, concepto.trim())))
        }

    /**
     * The screen calls this after showing an Ok or Error so the next write starts from Idle.
     */
    fun limpiar() { _form.value = FormState.Idle }
}
