/*
 * Drives the daily settlement screen. cargar fetches the settlement for the chosen day and cash
 * box into state, while moverDia and verCaja change those two filters and reload.
 * registrarMovimiento posts an expense or income to the open box, and abrirPdf downloads the same
 * filtered settlement as a PDF and opens it. The server's date is learned on the first successful
 * load and caps how far forward moverDia can go. Form and PDF progress are separate flows, each
 * put back to Idle by limpiar or limpiarPdf.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.Refresco
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.core.Reloj
import com.daltedex.app.models.LiquidacionData
import com.daltedex.app.models.MovimientoRequest
import com.daltedex.app.repository.AdminRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Liquidación del día. Permite moverse entre días, elegir la caja que se
 * revisa, anotar gastos o ingresos en la caja abierta y abrir la
 * liquidación en PDF.
 */
class LiquidacionViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)
    private val auth = AuthManager(app)
    // Contexto de la aplicación, usado para guardar y abrir el PDF.
    private val contexto = app.applicationContext

    /**
     * Starts as Loading, but once an Ok has arrived, later reloads keep showing the old data until
     * the new result replaces it.
     */
    private val _state = MutableStateFlow<UiState<LiquidacionData>>(UiState.Loading)
    val state: StateFlow<UiState<LiquidacionData>> = _state

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    private val _pdf = MutableStateFlow<FormState>(FormState.Idle)
    val pdf: StateFlow<FormState> = _pdf

    /** Día que se está viendo ("yyyy-MM-dd"). */
    private val _dia = MutableStateFlow("")
    val dia: StateFlow<String> = _dia

    /** La fecha de HOY según el servidor: el tope para poder avanzar de día. */
    private var hoyServidor: String = ""

    /** Carga en curso; se cancela cuando empieza otra. */
    private var cargaJob: Job? = null

    /** Caja elegida para ver (0 = sin filtrar por caja). */
    private val _cajaElegida = MutableStateFlow(0)

    /**
     * Picking the box already selected returns without reloading. Any other id, including 0 to
     * drop the box filter, triggers cargar.
     */
    fun verCaja(cajaId: Int) {
        if (_cajaElegida.value == cajaId) return
        _cajaElegida.value = cajaId
        cargar()
    }

    val esCobrador: Boolean get() = auth.esCobrador()

    /** true cuando se está viendo el día de hoy, o aún no se conoce la fecha del servidor. */
    val esHoy: Boolean get() = hoyServidor.isBlank() || _dia.value == hoyServidor

    init {
        cargar()
        // After the first load, cargar also runs again whenever recargarCuandoCambien calls its
        // block.
        recargarCuandoCambien { cargar() }
    }

    fun cargar(): Job = viewModelScope.launch {
        if (_state.value !is UiState.Ok) _state.value = UiState.Loading
        _state.value = try {
            // Día vacío o caja 0: no se filtra por ellos.
            val ui = aUiState(
                repo.liquidacion(
                    _dia.value.takeIf { it.isNotBlank() },
                    cajaId = _cajaElegida.value.takeIf { it > 0 },
                )
            )
            if (ui is UiState.Ok) {
                // When no day has been chosen yet, the server's day is adopted, so moverDia and
                // the PDF file name have a date to work from.
                if (_dia.value.isBlank()) _dia.value = ui.data.dia
                Reloj.anotar(ui.data.hoy)
                // hoyServidor is filled only once and falls back to the returned day when hoy is
                // null. Later loads of past days therefore never move the cap.
                if (hoyServidor.isBlank()) hoyServidor = ui.data.hoy ?: ui.data.dia
            }
            ui
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UiState.Error(e.mensajeAmigable())
        }
    }.also { cargaJob?.cancel(); cargaJob = it }

    /** Salta ±N días; no deja pasarse de hoy según el servidor. */
    fun moverDia(dias: Int) {
        if (_dia.value.isBlank()) return
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // If the stored day cannot be parsed, the method returns and nothing changes. Calendar
        // rolls across month ends, so adding 1 to day 31 of a month gives day 1 of the next.
        val c = Calendar.getInstance().apply { time = f.parse(_dia.value) ?: return }
        c.add(Calendar.DATE, dias)
        val nuevo = f.format(c.time)
        // ISO → comparación de cadenas funciona: no avanzar al futuro.
        if (hoyServidor.isNotBlank() && nuevo > hoyServidor) return
        _dia.value = nuevo
        cargar()
    }

    /** Anota un gasto o ingreso suelto en la caja abierta. */
    fun registrarMovimiento(tipo: String, concepto: String, monto: Double) {
        // The box id comes from the last loaded settlement. It is 0 when nothing has loaded or the
        // last load failed.
        val cajaId = (_state.value as? UiState.Ok)?.data?.cajaId ?: 0
        // A second call while a save is in progress is ignored, before any validation runs.
        if (_form.value is FormState.Guardando) return
        if (cajaId == 0) {
            _form.value = FormState.Error("No hay caja abierta para anotar el gasto.")
            return
        }
        if (concepto.isBlank()) {
            _form.value = FormState.Error("Escribe en qué se gastó.")
            return
        }
        if (monto <= 0) {
            _form.value = FormState.Error("El monto debe ser mayor a cero.")
            return
        }
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                val ui = aUiState(
                    repo.movimiento(MovimientoRequest(cajaId, tipo, concepto, monto))
                )
                // Any result that is neither Error nor Ok leaves the form Idle.
                if (ui is UiState.Error) FormState.Error(ui.message)
                else if (ui is UiState.Ok) {
                    // Signals that data changed, so listeners can reload after a successful entry.
                    Refresco.avisar()
                    FormState.Ok(
                        (if (tipo == "gasto") "Gasto de " else "Ingreso de ") +
                            "${dineroExacto(monto)} anotado."
                    )
                } else FormState.Idle
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    /** Genera la liquidación en PDF y la abre en una app instalada. */
    fun abrirPdf() {
        // Blocks a second PDF request while one is still being generated.
        if (_pdf.value is FormState.Guardando) return
        viewModelScope.launch {
            _pdf.value = FormState.Guardando
            _pdf.value = try {
                val r = repo.liquidacionPdf(
                    _dia.value.takeIf { it.isNotBlank() },
                    cajaId = _cajaElegida.value.takeIf { it > 0 },
                )
                val cuerpo = r.body()
                if (!r.isSuccessful || cuerpo == null) {
                    // A failed response or an empty body reports the HTTP status code.
                    FormState.Error("No se pudo generar el PDF (${r.code()}).")
                } else {
                    val archivo = PdfHelper.guardar(
                        contexto, cuerpo, "liquidacion-${_dia.value}.pdf"
                    )
                    // Success goes back to Idle, so the screen shows no message once a viewer
                    // opens.
                    if (PdfHelper.abrir(contexto, archivo)) FormState.Idle
                    else FormState.Error("No hay una app para ver PDF en este teléfono.")
                }
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    fun limpiar() { _form.value = FormState.Idle }
    fun limpiarPdf() { _pdf.value = FormState.Idle }
}
