/*
 * Renders the loan report screen: a scaffold with a brand header and a snackbar host, whose list
 * body is built by contenidoLista from the view model's state, filters and generating flag.
 * Notices from the view model appear as snackbars and are cleared after display. A local flag
 * opens DialogoRango, and its confirmed dates are passed to the view model.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.models.ReportePrestamosData
import com.daltedex.app.viewmodel.ReportePrestamosViewModel
import com.daltedex.app.viewmodel.UiState

@Composable
fun ReportePrestamosScreen(
    onBack: (() -> Unit)? = null,
    onAbrirPrestamo: (Int) -> Unit = {}
) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so filters and state
    // survive recomposition and configuration changes.
    val vm: ReportePrestamosViewModel = viewModel()
    val state by vm.state.collectAsState()
    val f by vm.filtros.collectAsState()
    val generando by vm.generando.collectAsState()
    val aviso by vm.aviso.collectAsState()
    val snackbarHost = remember { SnackbarHostState() }
    // Diálogo propio de rango de fechas.
    var verRango by remember { mutableStateOf(false) }

    // Muestra el aviso pendiente y lo limpia una vez mostrado.
    LaunchedEffect(aviso) {
        // showSnackbar suspends until the snackbar is dismissed, so the notice is cleared only
        // after it was shown; a new aviso value cancels this run and restarts the effect.
        aviso?.let {
            snackbarHost.showSnackbar(it)
            vm.limpiarAviso()
        }
    }

    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Reporte de préstamos",
                subtitulo = "Hechos, nuevos y recurrentes",
                onBack = onBack
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // The trailing lambda lets list items open or close the range dialog by setting
            // verRango.
            contenidoLista(onAbrirPrestamo, f, vm, state, generando) { verRango = it }
        }
    }

    if (verRango) {
        // The safe cast gives null for any state other than Ok, so the dialog then starts with no
        // initial dates.
        val r = state as? UiState.Ok<ReportePrestamosData>
        DialogoRango(
            desdeInicial = r?.data?.desde,
            hastaInicial = r?.data?.hasta,
            onCancelar = { verRango = false },
            onListo = { d, h ->
                vm.setFechas(d, h)
                verRango = false
            })
    }
}
