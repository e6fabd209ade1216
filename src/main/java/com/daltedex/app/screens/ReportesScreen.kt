/*
 * Builds the reports screen from the view model's flows: the report state, the applied range
 * limits and the PDF job state are collected as Compose state, so each new emission recomposes the
 * screen. The content depends on the UiState. Loading shows a centred spinner, Error shows a
 * centred message with a retry button, and Ok shows a lazy list. That list starts with one header
 * item holding the range fields, the action buttons, the export card and the period summary,
 * followed by one card per collector. Range edits stay local until Actualizar sends them, and a
 * PDF failure reaches a snackbar through an effect keyed on the PDF state.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroCorto
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.CobradorFila
import com.daltedex.app.models.ReporteData
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.ReportesViewModel
import com.daltedex.app.viewmodel.UiState

// Reportes operativos: rango de fechas + el resumen del período, la
// exportación a PDF y la lista de cobradores.

@Composable
fun ReportesScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
    // recompositions and configuration changes reuse the same view model rather than creating a
    // new one.
    val vm: ReportesViewModel = viewModel()
    // Reading each collected State through `by` ties recomposition to its flow: a new value in any
    // of them redraws the parts that read it.
    val s by vm.state.collectAsState()
    val desde by vm.desde.collectAsState()
    val hasta by vm.hasta.collectAsState()
    val pdf by vm.pdf.collectAsState()
    // Remembered so the same host survives recomposition; the Scaffold shows it and the PDF effect
    // writes to it.
    val snackbars = remember { SnackbarHostState() }

    // Si la generación del PDF falla, se avisa y se limpia el estado.
    LaunchedEffect(pdf) {
        // Copied into a local val because a delegated property cannot be smart-cast; p keeps the
        // Error type for the access to mensaje.
        val p = pdf
        if (p is FormState.Error) {
            // showSnackbar suspends until the message is dismissed or times out, so limpiarPdf
            // runs only after that. If pdf changes first, the effect restarts with the new value,
            // and this run never reaches limpiarPdf.
            snackbars.showSnackbar(p.mensaje)
            vm.limpiarPdf()
        }
    }

    // Los campos del rango se copian localmente y se aplican recién al pulsar
    // "Actualizar" (no se pide el reporte por cada tecla).
    var desdeInput by remember(desde) { mutableStateOf(desde) }
    // Both inputs are keyed on the applied value. When the view model publishes a new desde or
    // hasta, the remembered text is discarded and reset to it, which overwrites any edit that was
    // not yet sent.
    var hastaInput by remember(hasta) { mutableStateOf(hasta) }

    // WindowInsets(0) stops the Scaffold from adding system-bar insets to pad, so pad only
    // reserves room for the top bar.
    Scaffold(
        topBar = { CabeceraMarca(titulo = "Reportes", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbars) },
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp),
        ) {
            // Bound to a local for the same smart-cast reason. While s is Loading or Error, the
            // range fields and buttons are not composed at all.
            when (val state = s) {
                is UiState.Loading ->
                    Col { CircularProgressIndicator(color = MaterialTheme.colorScheme.primary) }
                is UiState.Error ->
                    Col {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(12.dp))
                        // Retry calls cargar with no arguments, so the local inputs play no part
                        // in it.
                        Button(onClick = { vm.cargar() }) { Text("Reintentar") }
                    }
                is UiState.Ok -> {
                    val data = state.data
                    // All the header content sits in a single item, so it scrolls as one block
                    // above the collector cards.
                    LazyColumn {
                        item {
                            Spacer(Modifier.height(8.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // weight(1f) on both boxes splits the row width equally between
                                // Desde and Hasta.
                                Box(modifier = Modifier.weight(1f)) {
                                    CampoTexto(
                                        valor = desdeInput,
                                        onCambio = { desdeInput = it },
                                        etiqueta = "Desde",
                                    )
                                }
                                Box(modifier = Modifier.weight(1f)) {
                                    CampoTexto(
                                        valor = hastaInput,
                                        onCambio = { hastaInput = it },
                                        etiqueta = "Hasta",
                                    )
                                }
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Values are trimmed only when sent. A date typed with a trailing
                                // space is sent without it, while the field still shows the space.
                                Button(
                                    onClick = {
                                        vm.cambiarRango(desdeInput.trim(), hastaInput.trim())
                                    },
                                    modifier = Modifier.weight(1f),
                                ) { Text("Actualizar") }
                                // abrirPdf receives no range from this screen. The button ignores
                                // taps only while pdf is Guardando; every other state, including
                                // an Error not yet cleared, leaves it enabled.
                                OutlinedButton(
                                    onClick = { vm.abrirPdf() },
                                    enabled = pdf !is FormState.Guardando,
                                    modifier = Modifier.weight(1f),
                                ) {
                                    Icon(Icons.Default.PictureAsPdf, null, Modifier.size(18.dp))
                                    // The leading space separates the label from the icon, since
                                    // no Spacer sits between them.
                                    Text(if (pdf is FormState.Guardando) " Generando..." else " PDF")
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                            // Unlike the summary card, this gets the typed inputs rather than the
                            // applied range, so it can show limits not yet sent with Actualizar.
                            TarjetaExportar(viewModel(), desdeInput.trim(), hastaInput.trim())
                            Spacer(Modifier.height(16.dp))

                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                elevation = CardDefaults.cardElevation(3.dp),
                            ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    // data.desde and data.hasta come from the loaded report, so
                                    // this header names the range of the figures below, which can
                                    // differ from what the fields show.
                                    Text(
                                        "Del ${data.desde} al ${data.hasta}",
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Spacer(Modifier.height(12.dp))
                                    // Amounts here go through dineroExacto while the collector
                                    // cards use dineroCorto, and counts are shown with plain
                                    // toString.
                                    Linea("Cobrado", dineroExacto(data.cobrado), ChartPalette.PAGADO)
                                    Linea("N.º de pagos", data.pagosN.toString())
                                    Linea("Capital colocado", dineroExacto(data.capitalColocado))
                                    Linea("Préstamos nuevos", data.prestamosN.toString())
                                    Linea("Interés pactado", dineroExacto(data.interesPactado))
                                    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
                                    Text(
                                        "Situación actual",
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Linea("Préstamos activos", data.prestamosActivos.toString())
                                    Linea("Por cobrar", dineroExacto(data.porCobrar))
                                    // The colour depends on the sign: mora 0 gives PAGADO, mora
                                    // 150 gives VENCIDA, and any non-positive value takes the
                                    // PAGADO colour.
                                    Linea(
                                        "En mora",
                                        dineroExacto(data.mora),
                                        if (data.mora > 0) ChartPalette.VENCIDA
                                        else ChartPalette.PAGADO,
                                    )
                                }
                            }

                            Spacer(Modifier.height(20.dp))
                            Text(
                                "Cobradores",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The empty-list message lives inside the header item because items()
                            // over an empty list emits nothing.
                            if (data.cobradores.isEmpty()) {
                                Text("No hay cobradores registrados.")
                            }
                        }
                        // One FilaCobrador per entry, in list order. No key is passed, so the lazy
                        // list identifies rows by position.
                        items(data.cobradores) { c ->
                            FilaCobrador(c)
                        }
                        // A trailing spacer keeps the last card clear of the bottom edge.
                        item { Spacer(Modifier.height(24.dp)) }
                    }
                }
            }
        }
    }
}

// ─── Piezas compartidas ──────────────────────────────────────────────────

@Composable
private fun Col(contenido: @Composable () -> Unit) {
    // Fills all available space and centres on both axes. The Loading and Error branches use it so
    // their content sits in the middle of the screen.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { contenido() }
}

/**
 * Stacks a small label above a bold value. A null colour falls back to the theme's onSurface, read
 * at composition time.
 */
@Composable
private fun Dato(etiqueta: String, valor: String, color: Color? = null) {
    Column {
        Text(etiqueta, style = MaterialTheme.typography.labelSmall)
        Text(
            valor,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
            color = color ?: MaterialTheme.colorScheme.onSurface,
        )
    }
}

// Etiqueta a la izquierda, valor a la derecha (renglón legible del resumen)
@Composable
private fun Linea(etiqueta: String, valor: String, color: Color? = null) {
    // Uses the same null-colour fallback as Dato; only the value Text is tinted, and the label
    // keeps the default colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(etiqueta, style = MaterialTheme.typography.bodyMedium)
        Text(
            valor,
            fontWeight = FontWeight.Bold,
            color = color ?: MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Draws one card per collector: the name with an optional Inactivo tag on the first row, then four
 * figures spread across the second.
 */
@Composable
fun FilaCobrador(c: CobradorFila) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            elevation = CardDefaults.cardElevation(2.dp),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) lets the name take the remaining width, so the Inactivo tag keeps
                    // its room at the right edge even when the name is long.
                    Text(c.nombre, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Only activo equal to 1 counts as active; values such as 0 or 2 both show the
                    // Inactivo tag.
                    if (c.activo != 1) {
                        Text(
                            "Inactivo",
                            style = MaterialTheme.typography.labelSmall,
                            color = ChartPalette.CANCELADO,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // SpaceBetween spreads the four Dato columns across the row, with the first
                    // and last columns touching the card padding.
                    Dato("Préstamos", c.prestamos.toString())
                    Dato("Cobrado", dineroCorto(c.cobrado))
                    Dato("Colocado", dineroCorto(c.colocado))
                    // Uses the same sign rule as the summary line: only a positive mora is shown
                    // in VENCIDA.
                    Dato(
                        "Mora",
                        dineroCorto(c.mora),
                        if (c.mora > 0) ChartPalette.VENCIDA else ChartPalette.PAGADO,
                    )
                }
            }
        }
}
