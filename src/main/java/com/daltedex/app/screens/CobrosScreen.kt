/*
 * Shows the day's collectable installments and lets the user record a payment for one of them. The
 * screen reads the list state, the form state and the search text from CobrosViewModel, and draws
 * the list through vm.filtrar. A row's Cobrar button stores its installment in the local aCobrar
 * state, which opens the payment dialog, and confirming it calls vm.cobrar. A LaunchedEffect
 * watches the form state, shows its message in a snackbar and resets it through vm.limpiar. It
 * closes the dialog only on success.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.AvatarIniciales
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.components.TarjetaPrincipal
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.CuotaCobro
import com.daltedex.app.models.MetodosPago
import com.daltedex.app.ui.theme.enCifras
import com.daltedex.app.ui.theme.formaCajita
import com.daltedex.app.viewmodel.CobrosViewModel
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.UiState

@Composable
fun CobrosScreen(onBack: () -> Unit) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so recomposition and
    // configuration changes reuse the same view model and its flows.
    val vm: CobrosViewModel = viewModel()
    // Each collectAsState turns a flow into Compose state, so any new emission recomposes only the
    // code that reads that value.
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    val busqueda by vm.busqueda.collectAsState()

    // Remembered so the same host state survives recomposition; the LaunchedEffect and
    // SnackbarHost must share this one instance for messages to appear.
    val snackbar = remember { SnackbarHostState() }
    // La cuota que se está cobrando: la que abrió el formulario.
    var aCobrar by remember { mutableStateOf<CuotaCobro?>(null) }

    // Keyed on form, so the effect restarts on every form change and cancels the previous run.
    // showSnackbar suspends until the message is dismissed or times out, so limpiar runs only
    // after that. A form change during display cancels this run before it reaches limpiar.
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> {
                // The dialog closes only on success, before the message, so it can't be sent
                // again. On Error aCobrar is kept, so the dialog stays open with the typed values
                // for another try.
                aCobrar = null
                snackbar.showSnackbar(f.mensaje)
                vm.limpiar()
            }
            is FormState.Error -> {
                snackbar.showSnackbar(f.mensaje)
                vm.limpiar()
            }
            else -> Unit
        }
    }

    // Zero contentWindowInsets stops Scaffold from adding system-bar padding of its own; inner
    // still carries the top bar's height.
    Scaffold(
        topBar = { CabeceraMarca(titulo = "Cobros del día", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Copying state into a local val lets the when branches smart-cast it to each UiState
            // subtype.
            when (val uiState = state) {
                is UiState.Loading -> Caja { CircularProgressIndicator() }

                is UiState.Error -> Caja {
                    Text(uiState.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // The retry goes through vm.cargar, and the screen shows whatever state that
                    // produces next.
                    Button(onClick = { vm.cargar() }) { Text("Reintentar") }
                }

                is UiState.Ok -> {
                    // Reading busqueda here, as the key, means each keystroke recomposes and
                    // refilters against the current search text (filtrar reads it from a StateFlow).
                    val visibles = remember(uiState.data.cuotas, busqueda) { vm.filtrar(uiState.data.cuotas) }
                    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp)) {
                        // Putting the totals, search box and empty notice in one lazy item makes
                        // them scroll together with the rows.
                        item {
                            // Totales del día, buscador y aviso de lista vacía.
                            TarjetaPrincipal {
                                Row(Modifier.fillMaxWidth()) {
                                    Resumen(
                                        etiqueta = "Vence hoy",
                                        valor = uiState.data.totalHoy,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // VENCIDA coloring applies only when totalVencido is strictly
                                    // greater than zero; a total of 0.0 stays in onSurface.
                                    Resumen(
                                        etiqueta = "Vencido",
                                        valor = uiState.data.totalVencido,
                                        color = if (uiState.data.totalVencido > 0)
                                            ChartPalette.VENCIDA
                                        else
                                            MaterialTheme.colorScheme.onSurface,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            // The field is controlled. It shows only what vm.busqueda emits, and
                            // each edit is passed to vm.buscar, so typed text appears only once
                            // the view model updates that flow.
                            OutlinedTextField(
                                value = busqueda,
                                onValueChange = { vm.buscar(it) },
                                placeholder = { Text("Buscar por cliente o préstamo") },
                                leadingIcon = {
                                    Icon(
                                        Icons.Filled.Search,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                },
                                singleLine = true,
                                shape = formaCajita,
                                colors = OutlinedTextFieldDefaults.colors(
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                                ),
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(12.dp))
                            // The notice depends only on the filtered list being empty. It shows
                            // both when there is no data and when the search matches nothing.
                            if (visibles.isEmpty()) {
                                Text(
                                    "No hay cuotas por cobrar. Todo al día.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(vertical = 24.dp),
                                )
                            }
                        }
                        // Each row's lambda captures its own cuota, so the dialog opens for
                        // exactly that installment. No key is given, so items are identified by
                        // position.
                        items(visibles) { cuota ->
                            FilaCobro(cuota, puedeCobrar = true, onCobrar = { aCobrar = cuota })
                        }
                        item { Spacer(Modifier.height(24.dp)) }
                    }
                }
            }
        }
    }

    // ── Formulario de cobro (diálogo) ──────────────────────────────────────
    aCobrar?.let { cuota ->
        var monto by remember(cuota.cuotaId) { mutableStateOf("%.2f".format(cuota.pendiente)) }
        // remember is keyed on cuotaId, so opening a different installment resets monto, metodo
        // and referencia. monto starts as pendiente formatted with the default locale. For
        // example, 12.5 becomes "12,50" in a comma locale, and the confirm handler's comma-to-dot
        // replace turns it back into 12.5.
        var metodo by remember(cuota.cuotaId) { mutableStateOf("efectivo") }
        var referencia by remember(cuota.cuotaId) { mutableStateOf("") }
        // Composed after Scaffold, so it draws over the list. The confirm handler turns commas
        // into dots and sends 0.0 when parsing fails. It trims referencia and sends null when it
        // is blank. Its button is disabled while form is Guardando, which blocks repeated
        // submissions. Dismissing or pressing Cancelar only clears aCobrar, discarding the
        // entries.
        AlertDialog(
            onDismissRequest = { aCobrar = null },
            title = { Text("Cobrar cuota ${cuota.numero}") },
            text = {
                Column {
                    // A null client name is shown as a dash.
                    Text(cuota.cliente ?: "—", fontWeight = FontWeight.Bold)
                    // prestamoNum is preferred, and prestamoId is used when it is null. FilaCobro
                    // uses the same rule.
                    Text("Préstamo ${cuota.prestamoNum ?: cuota.prestamoId}")
                    Text("Vence ${cuota.fechaVencimiento}")
                    Spacer(Modifier.height(10.dp))
                    CampoTexto(monto, "Monto a cobrar", { monto = it }, tipo = KeyboardType.Decimal)
                    CampoSeleccion(metodo, "Forma de pago", MetodosPago.TODOS, { metodo = it })
                    // The field is hidden for methods where pideReferencia is false. The
                    // referencia value itself is kept and still passed to vm.cobrar.
                    if (MetodosPago.pideReferencia(metodo)) {
                        CampoTexto(referencia, "N.° de operación", { referencia = it })
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.cobrar(
                            cuota = cuota,
                            monto = monto.replace(",", ".").toDoubleOrNull() ?: 0.0,
                            metodo = metodo,
                            referencia = referencia.trim().ifBlank { null },
                        )
                    },
                    enabled = form !is FormState.Guardando,
                ) { Text(if (form is FormState.Guardando) "Guardando..." else "Registrar") }
            },
            dismissButton = { TextButton(onClick = { aCobrar = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * Fills the available space and centers its children both ways. It is used for the loading spinner
 * and the error message with its retry button.
 */
@Composable
private fun Caja(contenido: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { contenido() }
}

/**
 * Stacks a label over an amount formatted by dineroExacto. The amount is kept to one unwrapped
 * line with an ellipsis, so a long figure cannot grow the half-width column it sits in.
 */
@Composable
private fun Resumen(etiqueta: String, valor: Double, color: Color, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(etiqueta, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            dineroExacto(valor),
            style = MaterialTheme.typography.headlineSmall.enCifras(),
            color = color,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws one installment card. It is public and takes puedeCobrar so callers can hide the payment
 * button; this screen always passes true.
 */
@Composable
fun FilaCobro(cuota: CuotaCobro, puedeCobrar: Boolean, onCobrar: () -> Unit) {
    // One color drives the status label: VENCIDA for overdue rows, PENDIENTE otherwise.
    val color = if (cuota.vencida) ChartPalette.VENCIDA else ChartPalette.PENDIENTE
    CajitaSuave(Modifier.fillMaxWidth().padding(vertical = 5.dp), 14) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AvatarIniciales(cuota.cliente)
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the text column all the width left over, so the right-hand amount
            // keeps its natural size and long names ellipsize instead.
            Column(Modifier.weight(1f)) {
                Text(
                    cuota.cliente ?: "—",
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "Préstamo ${cuota.prestamoNum ?: cuota.prestamoId} · cuota ${cuota.numero}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "Vence el ${cuota.fechaVencimiento}",
                    style = MaterialTheme.typography.bodySmall.enCifras(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.size(8.dp))
            // The row shows pendiente, the same value the dialog pre-fills as the amount to
            // collect.
            Text(
                dineroExacto(cuota.pendiente),
                style = MaterialTheme.typography.titleMedium.enCifras(),
                maxLines = 1,
            )
        }

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Overdue rows show the day count, so diasMora 3 gives "3 d. de atraso". Every
            // non-overdue row is labeled "Vence hoy".
            EtiquetaEstado(
                texto = if (cuota.vencida) "${cuota.diasMora} d. de atraso" else "Vence hoy",
                color = color,
            )
            // The weighted spacer takes the free width, pushing the Cobrar button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            if (puedeCobrar) {
                OutlinedButton(
                    onClick = onCobrar,
                    shape = formaCajita,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    contentPadding = PaddingValues(horizontal = 20.dp),
                ) { Text("Cobrar", fontWeight = FontWeight.Medium) }
            }
        }
    }
}
