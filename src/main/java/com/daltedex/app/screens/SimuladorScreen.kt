/*
 * Renders a loan simulator screen. The user types the amount, interest and number of installments
 * as raw text, picks a payment frequency and a credit form, then taps the button to pass all five
 * values to SimuladorViewModel.simular. The view model answers through two flows collected here.
 * The form flow drives the busy button and the error snackbar. The resultado flow, when non-null,
 * fills a summary card and an optional installment schedule. Opcion draws the selectable chips,
 * FilaDato the label and value rows, and fechaLegible reformats due dates for display.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.ui.theme.formaCajita
import com.daltedex.app.ui.theme.enCifras
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SimuladorViewModel

@Composable
fun SimuladorScreen(onBack: (() -> Unit)? = null) {
    // viewModel() returns the instance scoped to the current owner, so the same view model and its
    // flows survive recomposition and configuration changes.
    val vm: SimuladorViewModel = viewModel()
    val resultado by vm.resultado.collectAsState()
    val form by vm.form.collectAsState()
    // The snackbar state is remembered but not saveable, so a pending message is lost if the
    // activity is recreated.
    val snackbar = remember { SnackbarHostState() }
    val foco = LocalFocusManager.current

    // Inputs stay as raw strings saved with rememberSaveable. Nothing is parsed or validated here;
    // the strings go to vm.simular exactly as typed.
    var capital by rememberSaveable { mutableStateOf("") }
    var tasa by rememberSaveable { mutableStateOf("") }
    var cuotas by rememberSaveable { mutableStateOf("") }
    // modalidad and esquema hold fixed string keys. They are compared literally by the chips, the
    // interest label and the per-period suffix, and are passed to simular unchanged.
    var modalidad by rememberSaveable { mutableStateOf("diario") }
    var esquema by rememberSaveable { mutableStateOf("cuotas") }
    // Schedule visibility starts collapsed. It is reset on every new calculation, so a fresh
    // result never opens expanded.
    var verTodas by rememberSaveable { mutableStateOf(false) }

    // Keyed on form, this effect restarts whenever form emits a new value. showSnackbar suspends
    // until the message is dismissed or times out, so vm.limpiar runs only after that. If form
    // changes meanwhile, the coroutine is cancelled and limpiar is skipped for that error.
    LaunchedEffect(form) {
        // A local copy is needed because a delegated property cannot be smart-cast to
        // FormState.Error.
        val e = form
        if (e is FormState.Error) {
            snackbar.showSnackbar(e.mensaje)
            vm.limpiar()
        }
    }
    // The Guardando state is read as "calculating". It disables the button and swaps its content
    // for a spinner, which blocks repeated taps while a simulation is running.
    val calculando = form is FormState.Guardando

    // Zero contentWindowInsets stop the Scaffold from adding system-bar insets, so pad carries
    // only the space taken by the top bar.
    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = "Simular crédito",
                subtitulo = "Solo para calcular: no se guarda",
                onBack = onBack
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(12.dp))
            CajitaSuave(Modifier.fillMaxWidth(), 16) {
                CampoTexto(capital, "Monto a prestar (S/)", { capital = it }, tipo = KeyboardType.Decimal)
                // The label depends on esquema. With "solo_interes" the percentage reads as per
                // period, otherwise as a total for the whole loan. The same tasa string is sent to
                // simular in both cases.
                CampoTexto(
                    tasa,
                    if (esquema == "solo_interes") "Interés por periodo (%)" else "Interés total del préstamo (%)",
                    { tasa = it },
                    tipo = KeyboardType.Decimal
                )
                CampoTexto(cuotas, "Número de cuotas", { cuotas = it }, tipo = KeyboardType.Number)

                Spacer(Modifier.height(8.dp))
                Text("Frecuencia de pago", style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // The four frequency chips scroll sideways so they still fit on narrow screens.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Opcion("Diario", modalidad == "diario") { modalidad = "diario" }
                    Opcion("Semanal", modalidad == "semanal") { modalidad = "semanal" }
                    Opcion("Quincenal", modalidad == "quincenal") { modalidad = "quincenal" }
                    Opcion("Mensual", modalidad == "mensual") { modalidad = "mensual" }
                }

                Spacer(Modifier.height(10.dp))
                Text("Forma del crédito", style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Opcion("Cuotas fijas", esquema == "cuotas") { esquema = "cuotas" }
                    Opcion("Solo interés", esquema == "solo_interes") { esquema = "solo_interes" }
                }

                Spacer(Modifier.height(16.dp))
                // clearFocus hides the keyboard before simulating, so the result card is not left
                // behind it.
                BotonVerde(
                    onClick = {
                        foco.clearFocus()
                        verTodas = false
                        vm.simular(capital, tasa, cuotas, modalidad, esquema)
                    },
                    enabled = !calculando,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                ) {
                    if (calculando) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        if (calculando) "Calculando…" else "Calcular cuotas",
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // A local copy lets the nullable delegated resultado be smart-cast inside the block.
            val r = resultado
            if (r != null) {
                Spacer(Modifier.height(14.dp))
                CajitaSuave(Modifier.fillMaxWidth(), 16) {
                    Text("Pagaría por cuota", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium)
                    Text(
                        dineroExacto(r.montoCuota), fontWeight = FontWeight.Bold,
                        style = enCifras(MaterialTheme.typography.headlineMedium)
                    )
                    // The suffix is taken from the current modalidad. For example, "semanal" with
                    // 12 installments prints "12 cuotas semanales". Any unmatched key falls
                    // through to "mensuales".
                    val per = when (modalidad) {
                        "diario" -> "diarias"; "semanal" -> "semanales"
                        "quincenal" -> "quincenales"; else -> "mensuales"
                    }
                    Text(
                        "${r.numCuotas} cuotas $per",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
                    Spacer(Modifier.height(10.dp))

                    FilaDato("Monto prestado", dineroExacto(r.capital))
                    // Interest is derived as total minus amount lent, floored at zero. For
                    // example, a total of 1200 on 1000 lent shows 200. A total below the amount
                    // lent shows 0 instead of a negative value.
                    FilaDato("Interés", dineroExacto((r.montoTotal - r.capital).coerceAtLeast(0.0)))
                    FilaDato("Total a pagar", dineroExacto(r.montoTotal), fuerte = true)
                    // firstOrNull and lastOrNull yield null on an empty schedule, so both date
                    // rows are skipped rather than failing. With a single installment, both rows
                    // show the same date.
                    r.cuotas.firstOrNull()?.let {
                        FilaDato("Primera cuota", fechaLegible(it.fechaVencimiento))
                    }
                    r.cuotas.lastOrNull()?.let {
                        FilaDato("Última cuota", fechaLegible(it.fechaVencimiento))
                    }
                    val noCobro = r.diasNoCobroTexto
                    // The row appears only when the text is non-null and has non-whitespace
                    // content.
                    if (!noCobro.isNullOrBlank()) FilaDato("No se cobra", noCobro)

                    Spacer(Modifier.height(10.dp))
                    TextButton(
                        onClick = { verTodas = !verTodas },
                        contentPadding = PaddingValues(0.dp)
                    ) { Text(if (verTodas) "Ocultar cronograma" else "Ver cronograma (${r.cuotas.size} cuotas)") }

                    // forEach composes every installment row at once inside the scrolling Column,
                    // not lazily, so a long schedule builds all of its rows when expanded.
                    if (verTodas) {
                        r.cuotas.forEach { c ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Cuota ${c.numero}", Modifier.width(80.dp),
                                    style = MaterialTheme.typography.bodySmall)
                                Text(fechaLegible(c.fechaVencimiento), Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = enCifras(MaterialTheme.typography.bodySmall))
                                Text(dineroExacto(c.monto), fontWeight = FontWeight.SemiBold,
                                    style = enCifras(MaterialTheme.typography.bodySmall))
                            }
                        }
                    }
                }
                // The disclaimer sits outside the card and appears only once a result exists.
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Rounded.Info, null, Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Es solo una simulación: no se creó ningún préstamo.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Selection state belongs to the caller. Tapping an already chosen chip calls onClick again, which
 * reassigns the same value and keeps it selected, so there is no way to deselect.
 */
@Composable
private fun Opcion(texto: String, elegida: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = elegida,
        onClick = onClick,
        label = { Text(texto, style = MaterialTheme.typography.labelLarge) },
        shape = formaCajita,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surface,
            selectedContainerColor = MaterialTheme.colorScheme.primary,
            selectedLabelColor = Color.White
        )
    )
}

/**
 * The label takes all remaining width through weight(1f), pushing the value to the right edge at
 * its natural width. fuerte only switches the value from SemiBold to Bold.
 */
@Composable
private fun FilaDato(etiqueta: String, valor: String, fuerte: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(etiqueta, Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        Text(
            valor,
            fontWeight = if (fuerte) FontWeight.Bold else FontWeight.SemiBold,
            style = enCifras(MaterialTheme.typography.bodyMedium)
        )
    }
}

// yyyy-MM-dd -> dd/MM/yyyy; shorter strings are returned unchanged
private fun fechaLegible(iso: String): String =
    if (iso.length >= 10) "${iso.substring(8, 10)}/${iso.substring(5, 7)}/${iso.substring(0, 4)}" else iso
