/*
 * Draws a full-screen osmdroid map for client loans and stacks controls over it: a header with a
 * count summary, loan-status filter chips, an optional collector selector, loading and error
 * overlays, a "my position" button and a swipeable card carousel. The caller supplies the map, the
 * already-filtered lists (filtrados for the current filter, visibles for those that can be placed
 * on the map) and the count of clients without GPS. Filter, collector and retry actions go to the
 * view model, while back, go-to-clients and open-loan go to callbacks. The location button writes
 * into the caller's buscandome and miPosicion states and moves the shared MapView.
 */
package com.daltedex.app.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.models.CobradorFila
import com.daltedex.app.models.Prestamo
import com.daltedex.app.viewmodel.FiltroMapa
import com.daltedex.app.viewmodel.MapaClientesViewModel
import com.daltedex.app.viewmodel.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

// Contenido del scaffold de la pantalla de mapa: el mapa, la cabecera, los filtros,
// el selector de cobrador, los estados de carga/error y las acciones de abajo.
@Composable
private fun MapaClientesScreenContent(
    mapa: MapView,
    visibles: List<Prestamo>,
    sinUbicar: Int,
    onBack: () -> Unit,
    state: UiState,
    vm: MapaClientesViewModel,
    filtro: FiltroMapa,
    cobradores: List<CobradorFila>,
    cobradorId: Int,
    contexto: Context,
    alcance: CoroutineScope,
    pedirPermisoGps: ManagedActivityResultLauncher<String, Boolean>,
    pager: PagerState,
    snackbar: SnackbarHostState,
    buscandome: MutableState<Boolean>,
    miPosicion: MutableState<GeoPoint?>,
    filtrados: List<Prestamo>,
    onIrAClientes: () -> Unit,
    conCobrador: Boolean,
    onAbrirPrestamo: (Long) -> Unit,
    padding: PaddingValues,
) {
    // Children of this Box are drawn in order, so the map sits underneath and the header, state
    // overlays and bottom lane are painted on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        // --- Mapa OSM a pantalla completa ---
        AndroidView(
            factory = { mapa },
            modifier = Modifier.fillMaxSize(),
        )

        // ============ CONTROLES FLOTANTES ARRIBA ============
        Column(modifier = Modifier.align(Alignment.TopCenter)) {
            // The checks run in order, so loading wins even when visibles is still empty. With 12
            // located and 3 without GPS, the result is "12 ubicados · 3 sin GPS".
            val subtitulo = when {
                state is UiState.Loading -> "Cargando…"
                visibles.isEmpty() -> "Nadie ubicado todavía"
                // This case is reached only when visibles is non-empty and some clients have no
                // location.
                sinUbicar > 0 -> "${visibles.size} ubicados · $sinUbicar sin GPS"
                else -> "${visibles.size} ubicados"
            }
            // The subtitle is recomputed on every recomposition from state, visibles and
            // sinUbicar.
            CabeceraMarca(titulo = "Mapa de clientes", subtitulo = subtitulo, onBack = onBack)
            Spacer(Modifier.height(10.dp))

            // Filtros de estado del préstamo.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One chip is shown per FiltroMapa entry, in declaration order. The chip is marked
                // selected by equality with the filtro passed in, and a tap only reports the
                // choice to the view model.
                FiltroMapa.entries.forEach { f ->
                    FilterChip(
                        selected = filtro == f,
                        onClick = { vm.cambiarFiltro(f) },
                        label = { Text(f.etiqueta) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                            selectedContainerColor = ChartPalette.ACTIVO,
                        ),
                        border = null,
                    )
                }
                // The collector selector is hidden for a collector user and when no collectors
                // were loaded. It shares the scrolling row with the chips.
                if (!vm.esCobrador && cobradores.isNotEmpty()) {
                    // Each collector is reduced to an id and name pair, which is the shape the
                    // selector receives along with the current cobradorId.
                    val items = cobradores.map { it.id to it.nombre }
                    // The id picked in the selector is forwarded unchanged to the view model.
                    SelectorCobrador(items, cobradorId) { id ->
                        vm.cambiarCobrador(id)
                    }
                }
            }
        }

        // ============ ESTADOS (solo cargando/error acá; el vacío va abajo) ============
        when (state) {
            is UiState.Loading -> Box(modifier = Modifier.align(Alignment.Center)) {
                // The spinner is centred over the map only while state is Loading. The empty case
                // is handled in the bottom lane instead.
                CircularProgressIndicator()
            }
            is UiState.Error -> CajitaSuave(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 24.dp),
            ) {
                // The error text comes straight from the Error state.
                Text(state.mensaje)
                // Retry re-runs the view model's load, which is the same entry point used for the
                // initial data.
                TextButton(onClick = { vm.cargar() }) { Text("Reintentar") }
            }
            is UiState.Ok -> Unit
        }

        // ============ LANE INFERIOR: botón de posición + pager ============
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.End,
        ) {
            // Botón "mi posición" arriba del carrusel.
            FloatingActionButton(
                onClick = {
                    val concedido = ContextCompat.checkSelfPermission(
                        contexto,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (!concedido) {
                        // Without fine-location permission, this tap only starts the permission
                        // request, and no location lookup runs for it.
                        pedirPermisoGps.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    } else {
                        // Setting this before the coroutine starts swaps the button icon for a
                        // small spinner right away.
                        buscandome.value = true
                        // The lookup runs in the scope passed in, so it is tied to that scope's
                        // lifetime rather than to this composable.
                        alcance.launch {
                            // The location service is fetched from the context passed in on each
                            // tap.
                            val lm = contexto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            // The GPS provider's last known fix is tried first, and the network
                            // provider is used only if that returns null. If both return null, loc
                            // is null.
                            val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                            // The spinner is cleared before the result is checked, so it stops
                            // whether or not a position was found.
                            buscandome.value = false
                            // A null location produces only a snackbar message, and both
                            // miPosicion and the map stay as they were.
                            if (loc == null) {
                                // showSnackbar suspends until the message is dismissed, which is
                                // why it is called inside the launched coroutine.
                                snackbar.showSnackbar("No se pudo obtener tu ubicación")
                            } else {
                                val pos = GeoPoint(loc.latitude, loc.longitude)
                                // The position is stored in the caller-owned state, so whatever
                                // reads miPosicion outside this function sees the new value.
                                miPosicion.value = pos
                                // The map animates to the fix. It is the same MapView instance
                                // that AndroidView shows above.
                                mapa.controller.animateTo(pos)
                            }
                        }
                    }
                },
                modifier = Modifier
                    .padding(end = 16.dp, bottom = 12.dp)
                    .size(46.dp),
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = ChartPalette.ACTIVO,
            ) {
                // The icon reflects buscandome, which is true only between the tap and the end of
                // the lookup.
                if (buscandome.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.MyLocation, contentDescription = "Mi posición")
                }
            }

            // The empty box appears only after a successful load with nothing to place on the map.
            // While loading or on error, neither the box nor the carousel is shown.
            if (state is UiState.Ok && visibles.isEmpty()) {
                // Lista vacía: lo explicamos con una cajita del mismo estilo que las demás.
                CajitaSuave(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // If filtrados is empty, the filter matched nobody. Otherwise clients exist
                    // but none have coordinates; for example, filtrados of 5 with visibles of 0
                    // and sinUbicar of 5 reads "5 clientes sin GPS todavía.".
                    Text(
                        if (filtrados.isEmpty()) "No hay clientes con este filtro."
                        else "$sinUbicar clientes sin GPS todavía.",
                    )
                    // Both empty cases offer the same way out through the onIrAClientes callback.
                    TextButton(onClick = onIrAClientes) { Text("Ir a clientes") }
                }
            } else if (visibles.isNotEmpty()) {
                // Carrusel de tarjetas sobre el mapa.
                HorizontalPager(
                    state = pager,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    contentPadding = PaddingValues(horizontal = 22.dp),
                    pageSpacing = 10.dp,
                ) { page ->
                    val p = visibles[page]
                    // Each pager page indexes visibles directly, so the pager state passed in must
                    // report the same page count as visibles has items.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        // The card only adds padding and a surface colour, and all loan details
                        // come from PanelClienteMapa.
                        Column(modifier = Modifier.padding(12.dp)) {
                            // The open action passes only the loan's idPrestamo to the caller.
                            // conCobrador is passed through unchanged to control the panel's
                            // content.
                            PanelClienteMapa(
                                prestamo = p,
                                conCobrador = conCobrador,
                                onAbrir = { onAbrirPrestamo(p.idPrestamo) },
                            )
                        }
                    }
                }
            }
        }
    }
}
