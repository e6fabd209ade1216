/*
 * A new loan request: choose the client (preselected when the caller passes one), see its
 * evaluation card, and enter amount, modality, instalments, rate and reason. SolicitudNuevaViewModel
 * checks the fields and sends them; the created request's id goes to onCreated.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoSeleccionBuscable
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.TarjetaEvaluacion
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.models.MODALIDADES_PAGO
import com.daltedex.app.models.unidadModalidad
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SolicitudNuevaViewModel
import com.daltedex.app.viewmodel.UiState

/** Nueva solicitud de crédito para [clienteId] (0 = se elige en la pantalla). */
@Composable
fun SolicitudNuevaScreen(clienteId: Int, onBack: () -> Unit, onCreated: (Int) -> Unit) {
    // The client list, the evaluation, the form state and the created id each come from this view
    // model as a separate flow.
    val vm: SolicitudNuevaViewModel = viewModel()
    val clientes by vm.clientes.collectAsState()
    val evaluacion by vm.evaluacion.collectAsState()
    val form by vm.form.collectAsState()
    val creada by vm.creada.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The chosen client id is kept as text for the selector. It is "" when clienteId is 0 or less,
    // meaning none is chosen yet.
    var cliente by remember { mutableStateOf(if (clienteId > 0) clienteId.toString() else "") }
    var monto by remember { mutableStateOf("") }
    var modalidad by remember { mutableStateOf("diario") }
    var cuotas by remember { mutableStateOf("") }
    var tasa by remember { mutableStateOf("") }
    var motivo by remember { mutableStateOf("") }

    // El cliente que llega ya elegido se evalúa al abrir.
    LaunchedEffect(clienteId) { if (clienteId > 0) vm.evaluar(clienteId) }
    // Keyed on creada, so it runs again for each new value; a null value is ignored. A non-null
    // value is the created request's id and goes to onCreated.
    LaunchedEffect(creada) { creada?.let(onCreated) }
    // Only errors are shown here; success is handled through creada. showSnackbar suspends until
    // dismissed, so vm.limpiar() runs after the message goes away.
    LaunchedEffect(form) { (form as? FormState.Error)?.let { snackbar.showSnackbar(it.mensaje); vm.limpiar() } }

    Scaffold(
        topBar = { CabeceraMarca("Nueva solicitud", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
        ) {
            TituloSeccion("Cliente")
            // The options pair the client id as text with "nombre · dni", or just the name when
            // dni is null.
            when (val c = clientes) {
                is UiState.Ok -> CampoSeleccionBuscable(
                    cliente, "Cliente *",
                    c.data.map { it.id.toString() to "${it.nombre}${it.dni?.let { d -> " · $d" }.orEmpty()}" },
                    onSeleccion = { cliente = it; vm.evaluar(it.toIntOrNull() ?: 0) },
                )
                is UiState.Error -> ErrorCarga(c.message) { vm.cargarClientes() }
                is UiState.Loading -> Cargando()
            }
            // evaluacion is null until some client has been evaluated, and then nothing is drawn.
            when (val e = evaluacion) {
                is UiState.Ok -> TarjetaEvaluacion(e.data, Modifier.padding(vertical = 8.dp))
                is UiState.Error -> Text(e.message, color = MaterialTheme.colorScheme.error)
                is UiState.Loading -> Cargando()
                null -> Unit
            }
            TituloSeccion("Lo que pide")
            CampoTexto(monto, "Monto *", { monto = it }, tipo = KeyboardType.Decimal)
            CampoSeleccion(modalidad, "Modalidad", MODALIDADES_PAGO, { modalidad = it })
            // The label follows the chosen modality, so it updates as soon as the modality
            // changes.
            CampoTexto(cuotas, "Número de cuotas (${unidadModalidad(modalidad)}) *", { cuotas = it }, tipo = KeyboardType.Number)
            CampoTexto(tasa, "Interés % (opcional)", { tasa = it }, tipo = KeyboardType.Decimal)
            CampoTexto(motivo, "Motivo (opcional)", { motivo = it })
            Spacer(Modifier.height(16.dp))
            // Every field goes to vm.enviar as typed, with no client chosen sent as 0. Checking
            // the fields is left to the view model.
            BotonVerde(
                onClick = { vm.enviar(cliente.toIntOrNull() ?: 0, monto, modalidad, cuotas, tasa, motivo) },
                modifier = Modifier.fillMaxWidth(),
                enabled = form !is FormState.Guardando,
            ) { Text(if (form is FormState.Guardando) "Enviando..." else "Enviar solicitud") }
            Spacer(Modifier.height(32.dp))
        }
    }
}
