/*
 * Runs the admin screen for the day's collections. cargar fills a UiState with the day's
 * installments from AdminRepository on start and on change notices, and filtrar narrows them in
 * memory by the search text. cobrar records a payment through DashboardRepository and reports
 * progress in a separate FormState flow, so a failed payment never touches the loaded list. After
 * a successful payment Refresco is notified, and limpiar sets the form back to Idle once the
 * screen has shown the result.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.Refresco
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.recargarCuandoCambien
import com.daltedex.app.models.CobrosData
import com.daltedex.app.models.CuotaCobro
import com.daltedex.app.repository.AdminRepository
import com.daltedex.app.repository.DashboardRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Cobros del día para modo admin. Carga las cuotas con [AdminRepository] y
 * registra pagos con [DashboardRepository]; tras un cobro avisa a [Refresco].
 */
class CobrosViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val cobranza = DashboardRepository(app)

    private val _state = MutableStateFlow<UiState<CobrosData>>(UiState.Loading)
    val state: StateFlow<UiState<CobrosData>> = _state

    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    private val _busqueda = MutableStateFlow("")
    val busqueda: StateFlow<String> = _busqueda

    init {
        cargar()
        // Se recarga sola cuando se avisa de un cambio.
        recargarCuandoCambien(this) { cargar() }
    }

    fun cargar() {
        viewModelScope.launch {
            // Loading is set only before the first successful load, so a reload after a payment
            // keeps the current installments visible until the new data or an error arrives.
            if (_state.value !is UiState.Ok) _state.value = UiState.Loading
            _state.value = try {
                aUiState(repo.cobrosDelDia())
            } catch (e: Exception) {
                UiState.Error(mensajeAmigable(e))
            }
        }
    }

    fun buscar(t: String) { _busqueda.value = t }

    /** Filtra las cuotas por nombre del cliente o número de préstamo (en memoria). */
    fun filtrar(lista: List<CuotaCobro>): List<CuotaCobro> {
        // Text made only of spaces returns the list unchanged; a null client name or loan number
        // is read as "" and never matches a non-empty query.
        val q = _busqueda.value.trim()
        if (q.isEmpty()) return lista
        return lista.filter {
            (it.cliente ?: "").contains(q, true) || (it.prestamoNum ?: "").contains(q, true)
        }
    }

    /**
     * Registra un pago sobre la cuota [cuota]. Si el monto supera lo pendiente
     * se registra como adelanto; si no, como pago normal de la cuota. La forma
     * de pago por defecto es efectivo.
     */
    fun cobrar(cuota: CuotaCobro, monto: Double, metodo: String = "efectivo", referencia: String? = null) {
        // Repeat calls are ignored while a save is running, before any validation runs; Ok and
        // Error states do not block a new payment.
        if (_form.value is FormState.Guardando) return
        // Checked before any coroutine starts, so a zero or negative amount never reaches the
        // repository and no save begins.
        if (monto <= 0) {
            _form.value = FormState.Error("Ingresa un monto mayor a cero.")
            return
        }
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                // An amount more than 0.009 above what is pending goes as an advance on the whole
                // loan; the margin absorbs rounding below one cent, e.g. with 50.00 pending,
                // 50.005 is still a normal installment payment but 50.01 is an advance.
                val esAbono = monto > cuota.pendiente + 0.009
                // Both branches reduce to the remaining balance so the result message below is
                // built in one place; any other state from aUiState becomes Loading and ends as
                // Idle.
                val result: UiState<Double> = if (esAbono) {
                    when (val r = aUiState(cobranza.registrarAdelanto(cuota.prestamoId, monto, metodo, referencia))) {
                        is UiState.Ok -> UiState.Ok(r.data.saldoRestante)
                        is UiState.Error -> r
                        else -> UiState.Loading
                    }
                } else {
                    when (val r = aUiState(cobranza.registrarPago(cuota.prestamoId, cuota.cuotaId, monto, metodo, referencia))) {
                        is UiState.Ok -> UiState.Ok(r.data.saldoRestante)
                        is UiState.Error -> r
                        else -> UiState.Loading
                    }
                }
                // Only a successful save notifies Refresco; on Error the repository's message is
                // shown and nothing is refreshed.
                when (result) {
                    is UiState.Ok -> {
                        Refresco.avisar()
                        FormState.Ok("Cobro registrado. Saldo: ${dineroExacto(result.data)}")
                    }
                    is UiState.Error -> FormState.Error(result.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                // Thrown exceptions also move the form out of Guardando, so the form cannot be
                // left stuck in the saving state.
                FormState.Error(mensajeAmigable(e))
            }
        }
    }

    /**
     * Clears an Ok or Error message so the form starts empty again.
     */
    fun limpiar() { _form.value = FormState.Idle }
}
