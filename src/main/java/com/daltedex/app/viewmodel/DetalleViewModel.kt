/*
 * Loads one loan's detail by id and exposes it, along with action flags and messages, as
 * StateFlows. It also runs collection, correction, renewal, visit, incident, location and PDF
 * actions through three repositories. Most actions follow one path: a busy flag blocks repeat
 * calls, a coroutine sends the request and converts the Response with aUiState, and then the
 * result is handled. On Ok the action sets a message, reloads the detail and calls
 * Refresco.avisar(); on Error or an exception it fills an error flow. prestamoId is set only by
 * cargar, so cargar must run before any action that depends on it.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.Refresco
import com.daltedex.app.core.UbicacionHelper
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.ApiEnvelope
import com.daltedex.app.models.CobradorOpcion
import com.daltedex.app.models.PrestamoDetalle
import com.daltedex.app.models.RenovacionRequest
import com.daltedex.app.models.RenovacionResult
import com.daltedex.app.models.Solicitud
import com.daltedex.app.repository.AdminRepository
import com.daltedex.app.repository.DashboardRepository
import com.daltedex.app.repository.SolicitudesRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response

class DetalleViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = DashboardRepository(application)
    private val admin = AdminRepository(application)
    private val contexto: Context = application.applicationContext
    private val authManager = AuthManager(application)

    /**
     * Starts as Loading and is replaced by the result of cargar. anotarVisita replaces it only
     * when its own reload returns Ok, so a failed reload there keeps the previous detail on
     * screen.
     */
    private val _state = MutableStateFlow<UiState<PrestamoDetalle>>(UiState.Loading)
    val state: StateFlow<UiState<PrestamoDetalle>> = _state

    // Id del pago recién registrado
    private val _ultimoPago = MutableStateFlow<Int?>(null)
    val ultimoPago: StateFlow<Int?> = _ultimoPago

    /**
     * True while a PDF download runs. descargar uses it to drop extra requests, so only one PDF is
     * fetched at a time.
     */
    private val _pdf = MutableStateFlow(false)
    val pdf: StateFlow<Boolean> = _pdf

    /**
     * Errors from registrarPago and registrarAdelanto go here instead of errorAccion so they
     * appear inside the collection dialog. cerrarErrorCobro resets it.
     */
    private val _errorCobro = MutableStateFlow<String?>(null)
    val errorCobro: StateFlow<String?> = _errorCobro

    // --- Correcciones desde el detalle ---
    fun puedeCorregirPagos() = authManager.puede("pagos.corregir")
    fun puedeEditarPrestamo() = authManager.puede("prestamos.editar")
    fun puedeEditarCliente() = authManager.puede("clientes.editar")

    private val _mensajePago = MutableStateFlow<String?>(null)
    val mensajePago: StateFlow<String?> = _mensajePago

    private val _errorAccion = MutableStateFlow<String?>(null)
    val errorAccion: StateFlow<String?> = _errorAccion

    /**
     * Shared busy flag for every write action: gestion, renovar, payments, visits and incidents.
     * Each returns at once while it is true and clears it in finally, so a failure never leaves it
     * set.
     */
    private val _guardando = MutableStateFlow(false)
    val guardando: StateFlow<Boolean> = _guardando

    // El préstamo se eliminó.
    private val _eliminado = MutableStateFlow(false)
    val eliminado: StateFlow<Boolean> = _eliminado

    // Cobradores cargados bajo demanda para cambiar el cobrador del préstamo
    private val _cobradores = MutableStateFlow<List<CobradorOpcion>?>(null)
    val cobradores: StateFlow<List<CobradorOpcion>?> = _cobradores

    // Resultado de una renovación, para mostrar la vista del nuevo contrato en un diálogo
    // dentro de la misma pantalla del expediente.
    private val _renovado = MutableStateFlow<RenovacionResult?>(null)
    val renovado: StateFlow<RenovacionResult?> = _renovado

    fun puedeRenovar() = authManager.puede("prestamos.editar")

    // --- Solicitudes para renovar (aprobadas y aún no convertidas) ---
    private val solicitudesRepo = SolicitudesRepository(application)
    private val _solicitudes = MutableStateFlow<List<Solicitud>>(emptyList())
    val solicitudes: StateFlow<List<Solicitud>> = _solicitudes
    private val _requiereSolicitud = MutableStateFlow(false)
    val requiereSolicitud: StateFlow<Boolean> = _requiereSolicitud

    // PDF listo para abrir el diálogo de impresión del sistema.
    private val _paraImprimir = MutableStateFlow<File?>(null)
    val paraImprimir: StateFlow<File?> = _paraImprimir

    /**
     * Holds the id from the last cargar call. Every action reads it when its request is built, so
     * after a renewal they act on the new loan.
     */
    private var prestamoId: Int = 0

    // Cobrar requiere el permiso de registrar pagos.
    fun puedeCobrar(): Boolean = authManager.puede("pagos.registrar")

    // Anotar la visita (promesa de pago) lo puede hacer el cobrador de la ruta.
    fun puedeAnotar(): Boolean =
        authManager.puede("ruta.propia") || authManager.puede("pagos.registrar")

    // --- Caja: para mostrar un aviso en el detalle del préstamo ---
    // null = no aplica o aún no se sabe (no avisa); true = cerrada; false = abierta.
    private val _cajaCerrada = MutableStateFlow<Boolean?>(null)
    val cajaCerrada: StateFlow<Boolean?> = _cajaCerrada

    /**
     * Public entry to cargarCaja that does not reload the loan detail.
     */
    fun revisarCaja() { cargarCaja() }

    /**
     * Makes cargar subscribe to Refresco changes only once, even though every reload after an
     * action calls cargar again.
     */
    private var escuchandoRefresco = false

    /**
     * Computes cajaCerrada. Users who are not collectors get false immediately; collectors get the
     * result of the liquidation query.
     */
    private fun cargarCaja() {
        if (!authManager.esCobrador()) {
            _cajaCerrada.value = false // quien no es cobrador no trabaja con caja
            return
        }
        viewModelScope.launch {
            val anterior = _cajaCerrada.value
            // Closed means there is no caja (hayCaja false) or it is not open, so hayCaja true
            // with abierta false gives true. A non-Ok response or an exception gives null.
            val ahora = try {
                (aUiState(admin.liquidacion()) as? UiState.Ok)?.data?.let { !it.hayCaja || !it.abierta }
            } catch (e: Exception) { null }
            // Si la lectura falló pero ya se conocía el estado, se conserva: un error
            // pasajero no cambia lo que ya se sabía de la caja.
            if (ahora == null && anterior != null) return@launch
            _cajaCerrada.value = ahora
            // Only a change from closed to open shows the notice. A first reading, or a refresh
            // that stays open, shows nothing.
            if (anterior == true && ahora == false) {
                _mensajePago.value = "Tu caja ya está abierta. Ya puedes cobrar."
            }
        }
    }

    fun cerrarErrorAccion() { _errorAccion.value = null }

    // --- Correcciones / acciones de gestión ---
    fun anularPago(pagoId: Int) = gestion("Pago anulado. Las cuotas se recalcularon.") {
        admin.anularPago(prestamoId, pagoId)
    }
    fun corregirPago(pagoId: Int, monto: Double) = gestion("Monto corregido. Las cuotas se recalcularon.") {
        admin.corregirPago(prestamoId, pagoId, monto)
    }
    fun cancelarPrestamo() = gestion("Préstamo cancelado.") { admin.cancelarPrestamo(prestamoId) }
    fun reactivarPrestamo() = gestion("Préstamo reactivado.") { admin.reactivarPrestamo(prestamoId) }
    fun cambiarCobrador(cobradorId: Int) =
        gestion("Cobrador actualizado en todos los préstamos activos del cliente.") {
            admin.cambiarCobrador(prestamoId, cobradorId)
        }
    /**
     * Uses recargar = false because there is no loan left to reload. eliminado becomes true only
     * when the HTTP call succeeds and the envelope reports success. The response is still returned
     * so gestion shows the message or the error.
     */
    fun eliminarPrestamo() = gestion("Préstamo eliminado.", recargar = false) {
        val r = admin.eliminarPrestamo(prestamoId)
        if (r.isSuccessful && r.body()?.success == true) _eliminado.value = true
        r
    }

    fun pedirCobradores() {
        // The list is fetched once per ViewModel and cached. A failed fetch leaves it null, so the
        // next call tries again.
        if (_cobradores.value != null) return
        viewModelScope.launch {
            try {
                val r = aUiState(admin.cobradoresParaPrestamo())
                if (r is UiState.Ok) _cobradores.value = r.data
                else if (r is UiState.Error) _errorAccion.value = r.message
            } catch (e: Exception) {
                _errorAccion.value = mensajeAmigable(e)
            }
        }
    }

    /** Llama una acción de gestión y, si sale bien, recarga el detalle y avisa al resto. */
    private fun <T> gestion(
        exito: String,
        recargar: Boolean = true,
        llamada: suspend () -> Response<ApiEnvelope<T>>
    ) {
        // Returns with no feedback while another action is still saving.
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            try {
                val r = aUiState(llamada())
                if (r is UiState.Ok) {
                    _mensajePago.value = exito
                    // The reload and the broadcast run only on Ok. An Error or an exception leaves
                    // the detail unchanged and fills errorAccion.
                    if (recargar) cargar(prestamoId)
                    Refresco.avisar()
                } else if (r is UiState.Error) {
                    _errorAccion.value = r.message
                }
            } catch (e: Exception) {
                _errorAccion.value = mensajeAmigable(e)
            } finally {
                _guardando.value = false
            }
        }
    }

    /**
     * solicitudId defaults to null and is sent in the RenovacionRequest together with the current
     * prestamoId and the new terms.
     */
    fun renovar(capital: Double, tasa: Double, modalidad: String, numCuotas: Int, solicitudId: Int? = null) {
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            try {
                val r = aUiState(
                    repository.renovar(
                        RenovacionRequest(
                            prestamoId, capital, tasa, modalidad, numCuotas, solicitudId
                        )
                    )
                )
                if (r is UiState.Ok) {
                    // Que el expediente sea el de la operación nueva y mostrar el contrato
                    // renovado en un diálogo dentro de esta misma pantalla.
                    _renovado.value = r.data
                    // Switches the screen to the new loan: cargar sets prestamoId to nuevoId, so
                    // later actions work on the renewed contract. Failures in renovar go to
                    // mensajePago, not errorAccion.
                    cargar(r.data.nuevoId)
                    Refresco.avisar()
                } else if (r is UiState.Error) {
                    _mensajePago.value = r.message
                }
            } catch (e: Exception) {
                _mensajePago.value = mensajeAmigable(e)
            } finally {
                _guardando.value = false
            }
        }
    }

    fun olvidarRenovacion() { _renovado.value = null }

    /**
     * Also rereads the caja on every call. The detail and caja requests run in separate
     * coroutines, so their results can arrive in either order.
     */
    fun cargar(id: Int) {
        prestamoId = id
        cargarCaja()

        // Cuando cambien los datos en otra pantalla, volver a revisar la caja.
        if (!escuchandoRefresco) {
            escuchandoRefresco = true
            recargarCuandoCambien(this) { cargarCaja() }
        }

        // Sets Loading first so a reload shows progress. An exception becomes an Error with a
        // readable message instead of escaping the coroutine.
        viewModelScope.launch {
            _state.value = UiState.Loading
            _state.value = try {
                aUiState(repository.detalle(id))
            } catch (e: Exception) {
                UiState.Error(mensajeAmigable(e))
            }
            // Al tener el préstamo, buscar las solicitudes aprobadas del cliente.
            val clienteId = _state.value.let { if (it is UiState.Ok) it.data?.prestamo?.clienteId else null }
            if (clienteId != null) cargarSolicitudes(clienteId)
        }
    }

    private fun cargarSolicitudes(clienteId: Int) {
        // Without the renew permission, solicitudes and requiereSolicitud keep their previous
        // values, which are empty and false on first use.
        if (!puedeRenovar()) return
        viewModelScope.launch {
            try {
                val r = aUiState(solicitudesRepo.lista("aprobada", clienteId))
                if (r is UiState.Ok) {
                    // Keeps only requests not yet linked to a loan (prestamoId null), which are
                    // the ones still available for a renewal.
                    _solicitudes.value = r.data.solicitudes.filter { it.prestamoId == null }
                    _requiereSolicitud.value = r.data.requiereSolicitud
                }
            } catch (_: Exception) { /* si falla, simplemente no se ofrecen solicitudes */ }
        }
    }

    fun registrarPago(
        cuotaId: Int,
        monto: Double,
        metodo: String = "efectivo",
        referencia: String? = null
    ) {
        // Rejects zero and negative amounts before any request is made. For example, monto 0.0
        // sets the notice and nothing is sent.
        if (monto <= 0) {
            _errorCobro.value = "Ingresa un monto mayor a cero."
            return
        }
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            try {
                val resultado = aUiState(
                    repository.registrarPago(prestamoId, cuotaId, monto, metodo, referencia)
                )
                if (resultado is UiState.Ok) {
                    // ultimoPago receives the new payment id so the screen can offer its receipt.
                    // cerrarComprobante clears it.
                    _ultimoPago.value = resultado.data.pagoId
                    _mensajePago.value =
                        "Cobro registrado. Saldo restante: ${dineroExacto(resultado.data.saldoRestante)}"
                    // Reloading with the same id keeps prestamoId unchanged and also refreshes the
                    // caja state.
                    cargar(prestamoId)
                    Refresco.avisar()
                } else if (resultado is UiState.Error) {
                    // Queda dentro del diálogo de cobro (se muestra ahí), no bajo la pantalla.
                    _errorCobro.value = resultado.message
                }
            } catch (e: Exception) {
                _errorCobro.value = mensajeAmigable(e)
            } finally {
                _guardando.value = false
            }
        }
    }

    /** Registra un adelanto sobre el préstamo. */
    fun registrarAdelanto(monto: Double, metodo: String = "efectivo", referencia: String? = null) {
        // A zero or negative amount is reported in errorCobro, and no request is sent.
        if (monto <= 0) {
            _errorCobro.value = "Ingresa un monto mayor a cero."
            return
        }
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            try {
                val resultado = aUiState(
                    repository.registrarAdelanto(prestamoId, monto, metodo, referencia)
                )
                if (resultado is UiState.Ok) {
                    _ultimoPago.value = resultado.data.pagoId
                    _mensajePago.value =
                        "Adelanto registrado. Saldo restante: ${dineroExacto(resultado.data.saldoRestante)}"
                    cargar(prestamoId)
                    Refresco.avisar()
                } else if (resultado is UiState.Error) {
                    _errorCobro.value = resultado.message
                }
            } catch (e: Exception) {
                _errorCobro.value = mensajeAmigable(e)
            } finally {
                _guardando.value = false
            }
        }
    }

    /**
     * Unlike the other actions, this one reloads only the detail, not the caja. It does so itself,
     * after setting the confirmation message.
     */
    fun anotarVisita(resultado: String, nota: String = "", promesaFecha: String? = null) {
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            try {
                val r = aUiState(repository.anotarVisita(prestamoId, resultado, nota, promesaFecha))
                if (r is UiState.Ok) {
                    // The returned promise date is shown as day/month/year when it has at least
                    // ten characters in year-month-day layout. Characters 8–9, 5–6 and 0–3 are
                    // joined with slashes. A shorter or null value falls back to the result name.
                    val fecha = r.data.promesaFecha
                    val cuando = fecha?.takeIf { it.length >= 10 }
                        ?.let { "${it.substring(8,10)}/${it.substring(5,7)}/${it.substring(0,4)}" }
                    _mensajePago.value = if (cuando != null)
                        "Anotado: prometió pagar el $cuando."
                    else "Anotado: ${r.data.resultadoNombre}."
                    // Avisar a las demás pantallas del cambio.
                    Refresco.avisar()
                } else {
                    if (r is UiState.Error) _errorAccion.value = r.message
                    // A non-Ok response stops here, so there is no broadcast and no reload.
                    // finally still clears guardando.
                    return@launch
                }
                // Recargar el detalle para que muestre la nueva visita.
                try {
                    // This reload has its own try, so a failure after a successful save does not
                    // replace the confirmation with an error.
                    val d = aUiState(repository.detalle(prestamoId))
                    if (d is UiState.Ok) _state.value = d
                } catch (_: Exception) { /* el mensaje ya confirmó el guardado */ }
            } catch (e: Exception) {
                _errorAccion.value = mensajeAmigable(e)
            } finally {
                _guardando.value = false
            }
        }
    }

    /**
     * Sends prestamoId with the incident. It changes no loan data in this class, so there is no
     * reload or broadcast.
     */
    fun reportarIncidencia(tipo: String, descripcion: String) {
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            try {
                val r = aUiState(repository.reportarIncidencia(tipo, descripcion, prestamoId))
                if (r is UiState.Ok) {
                    _mensajePago.value = "Aviso enviado: ${r.data.tipoNombre}. Lo verá el administrador."
                } else if (r is UiState.Error) {
                    _errorAccion.value = r.message
                }
            } catch (e: Exception) {
                _errorAccion.value = mensajeAmigable(e)
            } finally {
                _guardando.value = false
            }
        }
    }

    fun limpiarMensaje() { _mensajePago.value = null }

    // Cierra el aviso de error del cobro para volver a intentar (cambiar monto/cuota).
    fun cerrarErrorCobro() { _errorCobro.value = null }

    fun cerrarComprobante() { _ultimoPago.value = null }

    /**
     * The file name includes the payment id; for example, pagoId 57 is saved as
     * comprobante-57.pdf.
     */
    fun abrirRecibo(pagoId: Int, compartir: Boolean = false) =
        descargar("comprobante-$pagoId.pdf", compartir) { admin.reciboPdf(pagoId) }

    /** El PDF ya se envió al diálogo de impresión. */
    fun impreso() { _paraImprimir.value = null }

    /** Descarga el comprobante y lo deja listo para el diálogo de impresión del sistema. */
    fun imprimirRecibo(pagoId: Int) =
        descargar("comprobante-$pagoId.pdf", compartir = false, imprimir = true) { admin.reciboPdf(pagoId) }

    /**
     * Reads prestamoId at call time, so after a renewal it fetches the new loan's schedule.
     */
    fun abrirCronograma(compartir: Boolean = false) =
        descargar("cronograma-$prestamoId.pdf", compartir) { repository.cronogramaPdf(prestamoId) }

    /** Descarga el PDF y lo deja para imprimir, lo comparte o lo abre con la app del sistema. */
    private fun descargar(
        nombre: String,
        compartir: Boolean,
        imprimir: Boolean = false,
        bloque: suspend () -> Response<ResponseBody>
    ) {
        // Ignores the call while another PDF is downloading.
        if (_pdf.value) return
        viewModelScope.launch {
            _pdf.value = true
            try {
                val r = bloque()
                val cuerpo = r.body()
                if (r.isSuccessful && cuerpo != null) {
                    val archivo = PdfHelper.guardar(contexto, cuerpo, nombre)
                    // Printing takes priority over sharing. When neither is requested,
                    // PdfHelper.abrir is tried, and a false result is reported as no viewer app.
                    when {
                        imprimir -> _paraImprimir.value = archivo
                        compartir -> PdfHelper.compartir(contexto, archivo, "Comprobante")
                        !PdfHelper.abrir(contexto, archivo) ->
                            _mensajePago.value = "No hay una app para ver PDF en este telefono."
                    }
                } else {
                    // A non-success status or an empty body reports the HTTP code; for example, a
                    // 500 response shows "(500)".
                    _mensajePago.value = "No se pudo generar el PDF (${r.code()})."
                }
            } catch (e: Exception) {
                _mensajePago.value = mensajeAmigable(e)
            } finally {
                _pdf.value = false
            }
        }
    }

    /** Captura la ubicación actual y la guarda para el cliente del préstamo. */
    fun guardarUbicacion(clienteId: Int) {
        // There is no guardando check here, so this can run alongside other actions. The progress
        // text is replaced by a final message on every path.
        viewModelScope.launch {
            _mensajePago.value = "Buscando ubicacion..."
            val u = UbicacionHelper.obtener(contexto)
            if (u == null) {
                _mensajePago.value = "No se pudo obtener la ubicacion. Revisa el GPS."
                return@launch
            }
            _mensajePago.value = try {
                // Uses the clienteId passed in, not one read from the loaded detail.
                val r = admin.guardarUbicacion(clienteId, u.latitude, u.longitude)
                val body = r.body()
                if (r.isSuccessful && body?.success == true) {
                    // Reloads only when the HTTP call succeeds and the envelope reports success.
                    // Otherwise it shows the server's message, or a fixed text when there is none.
                    cargar(prestamoId) // recargar el detalle con la nueva ubicación
                    "Ubicacion guardada."
                } else body?.message ?: "No se pudo guardar la ubicacion."
            } catch (e: Exception) {
                mensajeAmigable(e)
            }
        }
    }
}
