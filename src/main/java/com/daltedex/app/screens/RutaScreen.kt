/*
 * The collector's day (for the office, its clients with loans) from RutaViewModel: the greeting
 * and the day's summary in the header, the route in its saved order as tickets (each opens its
 * loan through onVerDetalle, and "Cobrar" opens DialogoCobroRapido), the payments kept on the phone
 * while offline, the saved route shown with a notice when there is no connection, and the closed
 * cash box with the request to open it. While the box is closed VigilarCaja keeps checking it, so
 * the screen sees the office open it. "Ordenar" moves clients up or down and saves the order.
 */
package com.daltedex.app.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.Actualizable
import com.daltedex.app.components.AvatarIniciales
import com.daltedex.app.components.BotonVerde
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaAviso
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CasillasCuotas
import com.daltedex.app.components.DialogoCobroRapido
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.components.FirmaOnda
import com.daltedex.app.components.PastillaClara
import com.daltedex.app.components.TicketCobranza
import com.daltedex.app.components.VigilarCaja
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.components.rememberActualizador
import com.daltedex.app.core.CobroPendiente
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.ClienteRuta
import com.daltedex.app.ui.theme.crediAmbar
import com.daltedex.app.ui.theme.enCifras
import com.daltedex.app.ui.theme.formaCajita
import com.daltedex.app.viewmodel.RutaViewModel
import com.daltedex.app.viewmodel.UiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Collects the view model's flows and keeps two pieces of screen-local state: aCobrar, the client
 * whose charge dialog is open, and orden, a working copy of the route while it is being reordered.
 * When orden is null the list is the filtered route with search. When it is set, the list is that
 * copy with move arrows, and search is hidden until the order is saved or cancelled.
 */
@Composable
fun RutaScreen(
    onBack: () -> Unit,
    onSalir: () -> Unit,
    onVerDetalle: (Int) -> Unit,
    onNavegar: (String) -> Unit,
) {
    // viewModel() returns the instance owned by the nearest ViewModelStoreOwner, so the route, the
    // pending payments and the other flows outlive recomposition and configuration changes.
    val vm: RutaViewModel = viewModel()
    // Each StateFlow is read as Compose state, so a new value from the view model recomposes
    // whatever reads it.
    val ruta by vm.ruta.collectAsState()
    val busqueda by vm.busqueda.collectAsState()
    val resumen by vm.resumen.collectAsState()
    val caja by vm.caja.collectAsState()
    val avisos by vm.avisosAbiertos.collectAsState()
    val sinConexionDesde by vm.sinConexionDesde.collectAsState()
    val fecha by vm.fechaDeHoy.collectAsState()
    val mensaje by vm.mensajeCobro.collectAsState()
    val cobrando by vm.cobrando.collectAsState()
    val pendientes by vm.pendientes.collectAsState()
    val enviando by vm.enviandoPendientes.collectAsState()
    val cajaPedida by vm.cajaPedida.collectAsState()
    val pidiendoCaja by vm.pidiendoCaja.collectAsState()
    // Read once when the screen enters composition and kept for its lifetime. The back button, the
    // header content, the day summary and the cash-box watch all decide with this same value.
    val esCobrador = remember { vm.esCobrador() }
    // Remembered so the snackbar queue survives recomposition; the LaunchedEffect below posts into
    // it.
    val snackbar = remember { SnackbarHostState() }
    // El cliente al que se le cobra (abre la hoja de cobro) y la ruta mientras se reordena.
    var aCobrar by remember { mutableStateOf<ClienteRuta?>(null) }
    // Null means normal mode. A non-null list is the order being edited, and it is replaced by a
    // new list on every move.
    var orden by remember { mutableStateOf<List<ClienteRuta>?>(null) }
    // Handle for the refresh wrapper Actualizable below; its action reloads through vm.cargar().
    val actualizador = rememberActualizador { vm.cargar() }

    // Keyed on mensaje, so the effect restarts whenever the message changes. showSnackbar suspends
    // until the snackbar is dismissed or times out, so the message is cleared only after it has
    // been seen. If a new message arrives first, this run is cancelled and the new value takes
    // over.
    LaunchedEffect(mensaje) {
        mensaje?.let { snackbar.showSnackbar(it); vm.limpiarMensajeCobro() }
    }

    // Con la caja cerrada se consulta cada tanto, para ver cuando la oficina la abre.
    val cerrada = esCobrador && caja?.let { !it.hayCaja || !it.abierta } == true
    // cerrada is false while caja is still null, because null == true is false, and it is always
    // false for a non-collector. So the watch only runs for a collector whose box is known to be
    // missing or not open.
    VigilarCaja(cerrada = cerrada, revisar = { vm.revisarCaja() })

    // contentWindowInsets of zero keeps the Scaffold from adding system-bar insets, so padding
    // only reflects the top bar.
    Scaffold(
        topBar = {
            CabeceraMarca(
                titulo = vm.titulo(),
                subtitulo = fecha,
                onBack = if (esCobrador) null else onBack,
                derecha = {
                    IconButton(onClick = { vm.salir(); onSalir() }) {
                        // vm.salir() runs before onSalir(), so the view model acts on the logout
                        // before navigation leaves the screen.
                        Icon(Icons.AutoMirrored.Rounded.Logout, "Salir", tint = Color.White)
                    }
                },
                contenido = if (!esCobrador) null else { {
                    // Only collectors get the greeting and the collected-today pill; for others
                    // contenido is null and the header shows just title and date.
                    Text(vm.saludo(), color = Color.White, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    // Shows 0.0 formatted as money until resumen has loaded.
                    PastillaClara("Cobrado hoy ${dineroExacto(resumen?.cobradoHoy ?: 0.0)}")
                } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Actualizable(actualizador, Modifier.fillMaxSize().padding(padding)) {
            // Loading and Error replace the whole list; the retry in ErrorCarga calls the same
            // vm.cargar() as the refresh.
            when (val s = ruta) {
                is UiState.Loading -> Cargando()
                is UiState.Error -> ErrorCarga(s.message) { vm.cargar() }
                is UiState.Ok -> {
                    // Leer busqueda aquí hace que cada tecla vuelva a filtrar.
                    val lista = orden ?: remember(s.data, busqueda) { vm.filtrar(s.data) }
                    // lista is the reorder copy when orden is set. Otherwise it is
                    // vm.filtrar(s.data), remembered against s.data and busqueda, so it is
                    // recomputed only when the route or the search text changes.
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // desde is epoch milliseconds, since it is passed to Date(long). It is
                        // shown as day/month hour:minute in the device's default time zone;
                        // Locale.US only fixes the digits and pattern symbols.
                        sinConexionDesde?.let { desde ->
                            item {
                                CajitaAviso(
                                    Icons.Rounded.CloudOff, "Sin conexión",
                                    "Es la ruta guardada en el celular el " +
                                        SimpleDateFormat("dd/MM HH:mm", Locale.US).format(Date(desde)) + ".",
                                    crediAmbar,
                                )
                            }
                        }
                        // cerrada already implies caja is non-null, so hayCaja here is the loaded
                        // value. It picks between "closed today" and "never opened" wording.
                        if (cerrada) item { CajaCerrada(caja?.hayCaja == true, cajaPedida, pidiendoCaja, vm::pedirCaja) }
                        // The pending-payments box appears only while at least one payment is
                        // stored; an empty list removes it.
                        if (pendientes.isNotEmpty()) item {
                            CobrosSinEnviar(pendientes, enviando, vm::enviarPendientes, vm::descartarPendiente)
                        }
                        // Summary, search field and order controls share one item, so they scroll
                        // away with the list instead of staying pinned.
                        item {
                            // Totals come from s.data, the full route, not from lista, so typing a
                            // search does not change the day's count, payments or total.
                            if (esCobrador) ResumenDelDia(
                                clientes = vm.clientesDeHoy(s.data),
                                cuotas = vm.cobrosDeHoy(s.data),
                                total = vm.totalDeHoy(s.data),
                                avisos = avisos,
                                onAvisos = { onNavegar("avisos") },
                            )
                            Spacer(Modifier.height(10.dp))
                            // orden is a delegated var and cannot be smart-cast, so it is copied
                            // to a local to test for null and use as a list.
                            val o = orden
                            if (o == null) {
                                OutlinedTextField(
                                    value = busqueda,
                                    onValueChange = { vm.buscar(it) },
                                    placeholder = { Text("Buscar cliente, teléfono o dirección") },
                                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                                    singleLine = true,
                                    shape = formaCajita,
                                    colors = OutlinedTextFieldDefaults.colors(
                                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                                        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                                    ),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // Enters reorder mode with the whole route, ignoring the search,
                                // and keeps the first entry per clienteId. For example, two loans
                                // of the same client give one row, so a client moves as a single
                                // stop and the clienteId keys below stay unique.
                                TextButton(onClick = { orden = s.data.distinctBy { it.clienteId } }) { Text("Ordenar ruta") }
                            } else Row(verticalAlignment = Alignment.CenterVertically) {
                                // Saves the client ids in their on-screen order. orden goes back
                                // to null only when guardarOrden calls the lambda it is given, so
                                // the copy stays on screen until then. The button is disabled
                                // while cobrando is true.
                                BotonVerde(
                                    onClick = { vm.guardarOrden(o.map { it.clienteId }) { orden = null } },
                                    enabled = !cobrando,
                                    modifier = Modifier.weight(1f),
                                ) { Text("Guardar orden") }
                                // Drops the working copy without saving; the route returns to its
                                // loaded order and the search field comes back.
                                TextButton(onClick = { orden = null }) { Text("Cancelar") }
                            }
                        }
                        // In reorder mode lista is orden, so the empty message follows the same
                        // list that is drawn. A blank search picks the "no clients today" text.
                        if (lista.isEmpty()) item {
                            Vacio(if (busqueda.isBlank()) "No hay clientes por cobrar hoy." else "Ningún cliente coincide con \"$busqueda\".")
                        }
                        // Separate local in the LazyListScope lambda, again needed because orden
                        // cannot be smart-cast.
                        val o = orden
                        // A move removes the row and reinserts it one place over in a fresh list.
                        // For example, [A, B, C] with i = 1 up gives [B, A, C], and down gives [A,
                        // C, B]. The first row gets no up action and the last gets no down action,
                        // so the index never leaves the list.
                        if (o != null) itemsIndexed(o, key = { _, c -> c.clienteId }) { i, c ->
                            FilaOrden(
                                c,
                                onSubir = if (i > 0) ({ orden = o.toMutableList().apply { add(i - 1, removeAt(i)) } }) else null,
                                onBajar = if (i < o.lastIndex) ({ orden = o.toMutableList().apply { add(i + 1, removeAt(i)) } }) else null,
                            )
                        } else items(lista, key = { it.prestamoId }) { c ->
                            TicketCliente(
                                c,
                                puedeCobrar = vm.puedeCobrar(),
                                onAbrir = { onVerDetalle(c.prestamoId) },
                                onCobrar = { aCobrar = c },
                            )
                        }
                    }
                }
            }
        }
    }

    // The charge dialog lives outside the Scaffold and is shown while aCobrar is set. It closes on
    // cancel or when cobroRapido calls its completion lambda, so a charge that never completes
    // keeps it open. sinConexion tells it the screen is working offline.
    aCobrar?.let { c ->
        DialogoCobroRapido(
            item = c,
            cobrando = cobrando,
            sinConexion = sinConexionDesde != null,
            onCobrar = { monto, metodo, referencia -> vm.cobroRapido(c, monto, metodo, referencia) { aCobrar = null } },
            onCancelar = { aCobrar = null },
        )
    }
}

/** Lo que toca hoy: paradas, cuotas y total, con el acceso a los avisos. */
@Composable
private fun ResumenDelDia(clientes: Int, cuotas: Int, total: Double, avisos: Int, onAvisos: () -> Unit) {
    // Shows the day's total, the client and payment counts, and a link to the notices.
    CajitaSuave(Modifier.fillMaxWidth()) {
        Text("Hoy te toca cobrar", style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        FirmaOnda()
        Text(dineroExacto(total), style = MaterialTheme.typography.headlineSmall.enCifras(), fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$clientes clientes · $cuotas cuotas", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
            // The count appears only when positive; 3 gives "Avisos (3)", and 0 gives plain
            // "Avisos".
            TextButton(onClick = onAvisos) { Text(if (avisos > 0) "Avisos ($avisos)" else "Avisos") }
        }
    }
}

/** Caja cerrada: el pedido a la oficina y, ya pedida, la hora del pedido. */
@Composable
private fun CajaCerrada(hayCaja: Boolean, pedida: String?, pidiendo: Boolean, onPedir: () -> Unit) {
    // hayCaja chooses between a closed box and no box at all. Once pedida holds the request time,
    // the button is gone and only the wait message remains.
    CajitaSuave(Modifier.fillMaxWidth()) {
        Text(if (hayCaja) "Tu caja de hoy está cerrada" else "Todavía no tienes caja abierta",
            fontWeight = FontWeight.Bold, color = ChartPalette.VENCIDA, style = MaterialTheme.typography.titleSmall)
        Text(
            if (pedida != null) "Caja pedida a las $pedida. Te avisamos cuando la oficina la abra."
            else "Pide a la oficina que te la abra para cobrar en efectivo.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (pedida == null) {
            Spacer(Modifier.height(8.dp))
            BotonVerde(onClick = onPedir, enabled = !pidiendo, modifier = Modifier.fillMaxWidth()) {
                // While pidiendo is true the button is disabled and reads "Pidiendo…". Otherwise
                // it asks to reopen an existing box or to open a new one.
                Text(if (pidiendo) "Pidiendo…" else if (hayCaja) "Pedir reabrir caja" else "Pedir abrir caja")
            }
        }
    }
}

/** Cobros guardados en el celular: pendientes de envío o rechazados por el servidor. */
@Composable
private fun CobrosSinEnviar(
    lista: List<CobroPendiente>,
    enviando: Boolean,
    onEnviar: () -> Unit,
    onDescartar: (String) -> Unit,
) {
    // Each stored payment is either waiting, with error null and its stored time shown, or
    // rejected by the server, with its error shown in red.
    CajitaSuave(Modifier.fillMaxWidth()) {
        Text("Cobros guardados en el celular (${lista.size})", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall)
        lista.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${c.cliente} · ${dineroExacto(c.monto)}", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        c.error?.let { "Rechazado: $it" } ?: "Pendiente de envío · ${c.cobradoEn}",
                        color = if (c.error != null) ChartPalette.VENCIDA else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only rejected payments can be discarded, by their uid; waiting ones stay until
                // sent.
                if (c.error != null) TextButton(onClick = { onDescartar(c.uid) }) { Text("Descartar") }
            }
        }
        Spacer(Modifier.height(8.dp))
        // One button sends every stored payment. It is disabled while enviando is true, so a
        // second send cannot start on top of the first.
        BotonVerde(onClick = onEnviar, enabled = !enviando, modifier = Modifier.fillMaxWidth()) {
            Text(if (enviando) "Enviando…" else "Enviar ahora")
        }
    }
}

/** Un cliente de la ruta: arriba quién es y sus cuotas; abajo lo que toca hoy y el cobro. */
@Composable
private fun TicketCliente(c: ClienteRuta, puedeCobrar: Boolean, onAbrir: () -> Unit, onCobrar: () -> Unit) {
    // Tapping the ticket opens the loan. The Cobrar button is shown only when puedeCobrar is true.
    TicketCobranza(
        onClick = onAbrir,
        superior = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarIniciales(c.cliente)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A null client name shows a dash and a null address shows empty text; both
                    // are cut to one line with an ellipsis.
                    Text(c.cliente ?: "—", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(c.direccion.orEmpty(), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The overdue label appears only when estaAtrasado is true; diasAtraso is printed
                // as given.
                if (c.estaAtrasado) EtiquetaEstado("${c.diasAtraso} d. de atraso", ChartPalette.VENCIDA)
            }
            Spacer(Modifier.height(8.dp))
            CasillasCuotas(c.mapaCuotas.orEmpty())
            Spacer(Modifier.height(6.dp))
            Text("Saldo ${dineroExacto(c.saldo)}", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        },
        inferior = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("A cobrar hoy", style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(dineroExacto(c.aCobrar), style = MaterialTheme.typography.titleMedium.enCifras(),
                        fontWeight = FontWeight.Bold)
                }
                if (puedeCobrar) BotonVerde(onClick = onCobrar) { Text("Cobrar") }
            }
        },
    )
}

/** Un cliente mientras se ordena la ruta, con sus flechas para subir o bajar. */
@Composable
private fun FilaOrden(c: ClienteRuta, onSubir: (() -> Unit)?, onBajar: (() -> Unit)?) {
    // A null action disables its arrow. The click uses ?.invoke, so a disabled arrow does nothing
    // even if it is clicked.
    CajitaSuave(Modifier.fillMaxWidth(), relleno = 8) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.cliente ?: "—", modifier = Modifier.weight(1f).padding(start = 6.dp),
                style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            IconButton(onClick = { onSubir?.invoke() }, enabled = onSubir != null) {
                Icon(Icons.Rounded.ArrowUpward, "Subir ${c.cliente}")
            }
            IconButton(onClick = { onBajar?.invoke() }, enabled = onBajar != null) {
                Icon(Icons.Rounded.ArrowDownward, "Bajar ${c.cliente}")
            }
        }
    }
}
