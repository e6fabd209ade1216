/*
 * Assembles the payroll screen in Compose from state holders passed in by the caller: an Int tab
 * index, nullable holders for the line being paid and the worker being configured, and a Boolean
 * flag for a new movement. planillaContenido draws the tab row and then picks what to show from
 * the UiState value: a loading view, an error with a retry that calls vm.cargar(), or a LazyColumn
 * filled by planillaLista. planillaFab reads the same tab index, so a click in planillaTabs also
 * decides whether the button shows. Only crearPestana creates state here.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.models.PlanillaData
import com.daltedex.app.models.PlanillaLinea
import com.daltedex.app.models.PlanillaTrabajador
import com.daltedex.app.viewmodel.PlanillaViewModel
import com.daltedex.app.viewmodel.UiState

// Planilla (payroll) screen pieces: tab state, floating button, snackbar, header,
// and the main content with tabs and the lazy list.
private fun limpiarPlanilla(vm: PlanillaViewModel) { vm.limpiar() }

/**
 * Starts at 0, so the Sueldos tab is selected first.
 */
private fun crearPestana(): MutableIntState = mutableIntStateOf(0)

/**
 * Indices 0, 1 and 2 map to Sueldos, Trabajadores and Movimientos, as set in planillaTabs.
 */
private var MutableIntState.pestanaActual: Int get() = intValue
    private set(v) { intValue = v }

/**
 * Holds the line chosen for payment, or null when none is held.
 */
private var MutableState<PlanillaLinea?>.aPagarActual: PlanillaLinea? get() = value
    private set(v) { value = v }

/**
 * Holds the worker whose settings are being edited, or null.
 */
private var MutableState<PlanillaTrabajador?>.trabajadorConfigurando: PlanillaTrabajador? get() = value
    private set(v) { value = v }

private var MutableState<Boolean>.nuevoMovActivo: Boolean get() = value
    private set(v) { value = v }

@Composable
private fun planillaSnackbar(snackbar: SnackbarHostState) = SnackbarHost(snackbar)

@Composable
private fun planillaCabecera(onBack: () -> Unit) =
    CabeceraMarca("Planilla", null, "Sueldo fijo + comisión, cada mes", onBack)

// The floating button only appears on the third tab once data is loaded.
@Composable
private fun planillaFab(d: PlanillaData?, pestana: MutableIntState, nuevoMov: MutableState<Boolean>) { if (pestana.pestanaActual == 2 && d != null) {
            // Only sets the flag to true; nothing in this file sets it back to false.
            FloatingActionButton(onClick = { nuevoMov.nuevoMovActivo = true }) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        } }

@Composable
private fun planillaContenido(vm: PlanillaViewModel, pestana: MutableIntState, periodo: State<String>, ocupado: Boolean, datos: State<UiState<PlanillaData>>, aPagar: MutableState<PlanillaLinea?>, configurando: MutableState<PlanillaTrabajador?>, padding: PaddingValues) = Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
    ) {
        // The selected index comes from the shared tab state, so a tab click recomposes both this
        // row and the floating button.
        PrimaryTabRow(selectedTabIndex = pestana.pestanaActual) {
            planillaTabs(pestana)
        }
        // Reading datos.value here makes the body recompose whenever the view model publishes a
        // new state.
        when (val s = datos.value) {
            is UiState.Loading -> Cargando()
            is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
            is UiState.Ok -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Passes the LazyListScope receiver so planillaLista can add items directly to
                // this column.
                planillaLista(s, pestana, ocupado, vm, periodo, aPagar, configurando, this)
            }
        }
    }

/**
 * These indices must match the check for 2 in planillaFab, or the button will appear on the wrong
 * tab.
 */
@Composable
private fun planillaTabs(pestana: MutableIntState) { Tab(selected = pestana.pestanaActual == 0, onClick = {
                    pestana.pestanaActual = 0
                }, text = {
                Text("Sueldos")
            })
    Tab(selected = pestana.pestanaActual == 1, onClick = {
                    pestana.pestanaActual = 1
                }, text = {
                Text("Trabajadores")
            })
    Tab(selected = pestana.pestanaActual == 2, onClick = {
                    pestana.pestanaActual = 2
                }, text = {
                Text("Movimientos")
            }) }
