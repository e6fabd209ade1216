/*
 * Shows the history of collections from HistorialViewModel: it collects the ViewModel's flows
 * (load state, search text, day range, row being downloaded, notice, file to print) and draws a
 * loading, error or list view. In the list view one scrolling column holds the range totals, the
 * range chips, the search field and then the ViewModel-filtered days, each a TituloDelDia header
 * followed by FilaCobro rows. Row buttons call vm.abrirRecibo with different flags. The ViewModel
 * answers through paraImprimir or aviso, which two effects consume and then acknowledge with
 * impreso() or limpiarAviso().
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.CobroHistorial
import com.daltedex.app.models.DiaHistorial
import com.daltedex.app.viewmodel.HistorialViewModel
import com.daltedex.app.viewmodel.UiState
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Historial de cobros: total del rango, selector de días, búsqueda y
 * cobros agrupados por día, con acciones para ver, enviar o imprimir
 * cada comprobante a través de [HistorialViewModel].
 */
@Composable
fun HistorialScreen(onBack: (() -> Unit)? = null) {
    // viewModel() returns the instance owned by the current ViewModelStoreOwner, so the same state
    // and flows survive recomposition and configuration changes.
    val vm: HistorialViewModel = viewModel()
    // Cuando el ViewModel deja listo un archivo para imprimir, se manda a imprimir y se avisa.
    val paraImprimir by vm.paraImprimir.collectAsState()
    // Read during composition because composition locals cannot be read inside the LaunchedEffect
    // coroutine below.
    val aqui = LocalContext.current
    // Keyed on the file value, so the block runs again only when paraImprimir changes to a
    // different value; vm.impreso() is called only after PdfHelper.imprimir returns.
    LaunchedEffect(paraImprimir) {
        paraImprimir?.let { archivo ->
            PdfHelper.imprimir(aqui, archivo)
            vm.impreso()
        }
    }
    val state by vm.state.collectAsState()
    val busqueda by vm.busqueda.collectAsState()
    val dias by vm.dias.collectAsState()
    val bajando by vm.bajando.collectAsState()
    val aviso by vm.aviso.collectAsState()
    // remember keeps one SnackbarHostState across recompositions; a fresh one each time would drop
    // the snackbar currently showing.
    val snackbar = remember { SnackbarHostState() }

    // showSnackbar suspends until the message is dismissed or times out, so limpiarAviso runs only
    // afterwards. If aviso changes first, this coroutine is cancelled and restarted for the new
    // value, and limpiarAviso is not called for the old one.
    LaunchedEffect(aviso) {
        aviso?.let { snackbar.showSnackbar(it); vm.limpiarAviso() }
    }

    // Zero insets stop the Scaffold from adding system-bar padding of its own; the content is
    // padded only by relleno, which covers the top bar.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            CabeceraMarca(
                "Historial de cobros",
                "A quién le has cobrado",
                onBack = onBack
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { relleno ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(relleno)
                .padding(horizontal = 16.dp)
        ) {
            // Binding state to st gives a stable local, because a delegated property cannot be
            // smart-cast to Loading, Error or Ok.
            when (val st = state) {
                is UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                is UiState.Error -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(st.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retry just asks the ViewModel to load again; the screen returns to whichever
                    // state cargar() publishes.
                    Button(onClick = { vm.cargar() }) { Text("Reintentar") }
                }
                is UiState.Ok -> {
                    val res = st.data
                    // filtrar reads the search from a StateFlow, which Compose does not watch:
                    // keying on busqueda filters again when the search or res changes. Each
                    // element is a day with fecha, total and cobros.
                    val lista = remember(res, busqueda) { vm.filtrar(res) }

                    // The totals, chips and search field share a single lazy item, so they scroll
                    // away with the list rather than staying pinned.
                    LazyColumn {
                        item {
                            Spacer(Modifier.height(12.dp))

                            // ── Total del rango ──
                            CajitaSuave(Modifier.fillMaxWidth()) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        dineroExacto(res.total),
                                        style = MaterialTheme.typography.headlineSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = ChartPalette.PAGADO,
                                    )
                                    // The plural follows the client count only, so 5 collections
                                    // from 1 client reads "5 cobros · 1 cliente" and from 3
                                    // clients "5 cobros · 3 clientes". The whole if is the
                                    // right-hand operand of +.
                                    Text(
                                        "${res.pagos} cobros · ${res.clientes} " +
                                            if (res.clientes == 1) "cliente" else "clientes",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            Spacer(Modifier.height(12.dp))

                            // ── Selector de rango ──
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each pair is a day count and its label. A chip is selected when
                                // dias equals its count, so 90 highlights "3 meses"; any other
                                // dias value leaves no chip selected.
                                listOf(7 to "7 días", 30 to "30 días", 90 to "3 meses").forEach { (n, etiqueta) ->
                                    FilterChip(
                                        selected = dias == n,
                                        onClick = { vm.verDias(n) },
                                        label = { Text(etiqueta) },
                                    )
                                }
                            }
                            Spacer(Modifier.height(12.dp))

                            // ── Búsqueda ──
                            OutlinedTextField(
                                value = busqueda,
                                onValueChange = { vm.buscar(it) },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("Buscar cliente, medio, operación…") },
                                leadingIcon = { Icon(Icons.Filled.Search, null) },
                                singleLine = true,
                                shape = RoundedCornerShape(16.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                                ),
                            )
                            Spacer(Modifier.height(14.dp))
                        }

                        // One message covers both empty cases. With a blank search the range
                        // itself had no collections; otherwise the typed text is quoted back, for
                        // example Ningún cobro coincide con "ana".
                        if (lista.isEmpty()) {
                            item {
                                Text(
                                    if (busqueda.isBlank())
                                        "Todavía no has cobrado nada en estos días."
                                    else
                                        "Ningún cobro coincide con \"$busqueda\".",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }

                        // Agrupado por día: un título por fecha y debajo sus cobros.
                        lista.forEach { dia ->
                            item(key = "dia-${dia.fecha}") { TituloDelDia(dia) }
                            // Keys must be unique across the whole LazyColumn, and LazyColumn
                            // throws if two items share one. The "dia-" and "cobro-" prefixes keep
                            // a date from colliding with an id, but two days with the same fecha,
                            // or a repeated cobro id, would still fail.
                            items(dia.cobros.size, key = { "cobro-${dia.cobros[it].id}" }) { i ->
                                val cobro = dia.cobros[i]
                                // Only the row whose id equals vm.bajando gets the spinner. The
                                // three callbacks differ only in the flags they pass to
                                // abrirRecibo: none to view, compartir to send, imprimir to print.
                                FilaCobro(
                                    cobro = cobro,
                                    bajando = bajando == cobro.id,
                                    onVer = { vm.abrirRecibo(cobro.id) },
                                    onEnviar = { vm.abrirRecibo(cobro.id, compartir = true) },
                                    onImprimir = { vm.abrirRecibo(cobro.id, imprimir = true) },
                                )
                            }
                        }

                        // Bottom gap so the last row does not end flush against the screen edge.
                        item { Spacer(Modifier.height(24.dp)) }
                    }
                }
            }
        }
    }
}

/** Título del día ("Hoy", "Ayer" o "Lunes 4 de mayo") con la suma a la derecha. */
@Composable
private fun TituloDelDia(dia: DiaHistorial) {
    // SpaceBetween puts the spoken date on the left and the day's total on the right, on one
    // baseline-centred row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The date comes from fechaHablada, so an unparseable fecha is shown exactly as it arrived
        // rather than failing.
        Text(
            fechaHablada(dia.fecha),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = ChartPalette.ACTIVO,
        )
        Text(
            dineroExacto(dia.total),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Una fila de cobro: cliente, hora y medio, el monto resaltado, y debajo
 *  las acciones ver / enviar / imprimir (o un cargando mientras se baja). */
@Composable
private fun FilaCobro(
    cobro: CobroHistorial,
    bajando: Boolean,
    onVer: () -> Unit,
    onEnviar: () -> Unit,
    onImprimir: () -> Unit = {},
) {
    // Cash collections use the PAGADO colour and every other method uses PARCIAL; the same colour
    // tints both the amount text and its badge.
    val colorMonto =
        if (cobro.esEfectivo) ChartPalette.PAGADO else ChartPalette.PARCIAL

    CajitaSuave(Modifier.fillMaxWidth().padding(vertical = 4.dp), 10) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the name and detail column all width the amount does not need, so
            // the amount keeps its natural size and stays on the right.
            Column(Modifier.weight(1f)) {
                // A null client shows a dash. The name may wrap to two lines and is then cut off.
                Text(
                    cobro.cliente ?: "—",
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The reference is appended only when present: hora "10:15" with method "Efectivo"
                // gives "10:15 · Efectivo", and with referencia "123" it gives "10:15 · Efectivo ·
                // 123".
                Text(
                    "${cobro.hora} · ${cobro.nombreMetodo}" +
                        (cobro.referencia?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Modifier order matters here. clip comes before background so the 12% tint gets
            // rounded corners, and padding comes last so the space lies inside the tint.
            Text(
                dineroExacto(cobro.monto),
                color = colorMonto,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(colorMonto.copy(alpha = 0.12f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // fila de acciones: ver, enviar e imprimir.
        Row(
            Modifier.height(30.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While the receipt downloads, the spinner replaces all three buttons, so that row
            // offers no further action until bajando moves off its id.
            if (bajando) {
                CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp)
                Text("  Bajando el comprobante...", style = MaterialTheme.typography.labelSmall)
            } else {
                TextButton(
                    onClick = onVer,
                    modifier = Modifier.height(30.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) { Text("Ver", style = MaterialTheme.typography.labelSmall) }
                TextButton(
                    onClick = onEnviar,
                    modifier = Modifier.height(30.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) { Text("Enviar por WhatsApp", style = MaterialTheme.typography.labelSmall) }
                TextButton(
                    onClick = onImprimir,
                    modifier = Modifier.height(30.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) { Text("Imprimir", style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}


/** Fecha "yyyy-MM-dd" → "Hoy" / "Ayer" / "Lunes 4 de mayo"; si no se entiende, la devuelve tal cual. */
private fun fechaHablada(iso: String): String {
    // A failed parse of any kind becomes null, and the elvis operator then returns the raw string
    // unchanged.
    val fecha = try {
        // Locale.US fixes how the numeric pattern is read, regardless of the device language.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)
    } catch (_: Exception) { null } ?: return iso
    // Only 0 and 1 get words; any other value from Reloj.diasDesde, including a negative one,
    // falls through to the full form. That form is formatted in Spanish (Peru), weekday first, and
    // its first letter is capitalised because Spanish day names come out lowercase.
    return when (Reloj.diasDesde(iso)) {
        0 -> "Hoy"
        1 -> "Ayer"
        else -> SimpleDateFormat("EEEE d 'de' MMMM", Locale("es", "PE"))
            .format(fecha)
            .replaceFirstChar { it.uppercase() }
    }
}
