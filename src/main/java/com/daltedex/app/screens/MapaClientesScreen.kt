/*
 * Shows the portfolio's geolocated clients as pins on an osmdroid map, with a horizontal card
 * carousel kept in step with them. The view model's state, filter and collector selection come in
 * as flows. They are narrowed to the filtered clients that have coordinates, and that list drives
 * both the markers and the pager pages, so a marker's index matches its page. Two effects share
 * the same remembered MapView: the first repaints the markers and frames the whole cut once, and
 * the second follows the pager by highlighting and centring the chosen pin. A separate permission
 * flow places the user's own marker and keeps it across repaints.
 */
package com.daltedex.app.screens

import android.Manifest
import android.content.Context
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.core.MapaOsm
import com.daltedex.app.models.ClienteCartera
import com.daltedex.app.viewmodel.MapaClientesViewModel
import com.daltedex.app.viewmodel.UiState
import com.daltedex.app.viewmodel.filtrarParaMapa
import kotlinx.coroutines.launch
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// Id del marcador de la posición propia.
private const val ID_MI_POSICION = "yo"

// Zoom mínimo al centrar la cámara en la cuenta elegida del carrusel.
private const val ZOOM_CASA = 17.5

// Centro inicial del mapa, antes de encuadrar nada.
private val CENTRO_POR_DEFECTO = GeoPoint(-12.0464, -77.0428)

/**
 * Mapa de la cartera: un pin por cliente geolocalizado, con el color según
 * qué tan al día va la cuenta.
 *
 * Debajo del mapa, un carrusel de tarjetas (una por cliente). Al deslizar una,
 * la cámara se mueve a esa cuenta. Tocar el pin del mapa hace el camino inverso.
 *
 * Cada recorte (cobrador y filtro) se encuadra entero la primera vez que se
 * muestra.
 */
@Composable
fun MapaClientesScreen(
    onBack: () -> Unit,
    onAbrirPrestamo: (Int) -> Unit,
    /**
     * Opcional: sin él no se ofrece ir a la lista de clientes.
     */
    onIrAClientes: (() -> Unit)? = null,
) {
    // Each flow is collected as state, so any change recomposes the screen and recomputes the
    // derived lists below.
    val vm: MapaClientesViewModel = viewModel()
    val state by vm.state.collectAsState()
    val filtro by vm.filtro.collectAsState()
    val cobradores by vm.cobradores.collectAsState()
    val cobradorId by vm.cobradorId.collectAsState()

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Preparar la configuración del mapa antes de crear el MapView.
    remember {
        // A keyless remember runs this once, when the screen enters composition, and before the
        // MapView below is created.
        MapaOsm.preparar(context)
        true
    }

    // The MapView is created once and kept across recompositions. Both effects and the AndroidView
    // work on this single instance.
    val mapa = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(
                CustomZoomButtonsController.Visibility.NEVER
            )
            controller.setZoom(13.0)
            controller.setCenter(CENTRO_POR_DEFECTO)
        }
    }

    // El mapa sigue el ciclo de vida de la pantalla.
    val duenoDelCiclo = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, the observer forwards only resume and pause to the map.
    // Leaving the screen removes the observer and detaches the map.
    DisposableEffect(duenoDelCiclo) {
        val observador = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_RESUME -> mapa.onResume()
                Lifecycle.Event.ON_PAUSE -> mapa.onPause()
                else -> Unit
            }
        }
        duenoDelCiclo.lifecycle.addObserver(observador)
        onDispose {
            duenoDelCiclo.lifecycle.removeObserver(observador)
            mapa.onDetach()
        }
    }

    // Any state other than Ok yields an empty list. So while loading or on error no pins or cards
    // exist.
    val clientes: List<ClienteCartera> = when (val s = state) {
        is UiState.Ok -> s.data
        else -> emptyList()
    }

    // El filtro actúa sobre todo lo que llegó.
    val filtrados = remember(clientes, filtro) { clientes.filtrarParaMapa(filtro) }

    // Solo lo que sí tiene coordenadas: sin GPS no hay dónde plantar el pin.
    val visibles = remember(filtrados) { filtrados.filter { it.punto != null } }

    // Cuántas cuentas no tienen coordenadas: no se dibujan, pero se cuentan.
    val sinUbicar = filtrados.size - visibles.size

    // Son varios cobradores a la vista: hay que decir de quién es cada tarjeta.
    val mostrarCobrador = remember(visibles) {
        // Example: collector ids [3, 3, 5] give two distinct values, so each card shows its
        // collector.
        visibles.map { it.cobradorId }.distinct().size > 1
    }

    // Estado del pager. Al deslizar, la cámara vuela a la cuenta de esa
    // página. Tocar un pin hace el camino inverso.
    val pagerState = rememberPagerState(pageCount = { visibles.size })

    // Kept outside the marker effect so that every repaint can add the user's own marker again
    // after clearing the overlays.
    var miPosicion by remember { mutableStateOf<GeoPoint?>(null) }
    var buscandome by remember { mutableStateOf(false) }

    // Un filtro (otro cobrador, otro estado) es un recorte distinto de la cartera:
    // se encuadra otra vez. Dentro de un mismo recorte, lo encuadra una sola vez.
    var yaEncuadrado by remember(cobradorId, filtro) { mutableStateOf(false) }

    // Primera selección tras un re-encuadre: NO animar la cámara. encuadrar()
    // acaba de alejar la vista para mostrar todas las cuentas; animar de inmediato
    // hacia currentPage=0 (zoom ~17.5) anula ese zoom out y el mapa "salta". La
    // siguiente página y todos los swipes posteriores sí se centran con animación.
    var seleccionInicial by remember(cobradorId, filtro) { mutableStateOf(true) }

    // Overlays de pin por índice, para poder cambiar el ícono seleccionado al
    // mover el pager. Se rellena al repintar los marcadores.
    var marcadores by remember { mutableStateOf<List<Marker>>(emptyList()) }

    // Repinta los marcadores cuando cambian las cuentas visibles.
    LaunchedEffect(visibles) {
        mapa.overlays.clear()
        val nuevos = mutableListOf<Marker>()
        visibles.forEachIndexed { indice, cliente ->
            val punto = cliente.punto
            if (punto != null) {
                val (lat, lon) = punto
                val marca = Marker(mapa).apply {
                    setPosition(GeoPoint(lat, lon))
                    setAnchor(0.5f, 1.0f)
                    // Only the first pin is drawn as selected here. The pager effect then
                    // recomputes the highlight against the real current page.
                    setIcon(MapaOsm.pin(context, colorDe(cliente), indice == 0))
                    setTitle(cliente.nombre)
                    setOnMarkerClickListener { _, _ ->
                        scope.launch { pagerState.animateScrollToPage(indice) }
                        true
                    }
                }
                nuevos.add(marca)
            }
        }
        // Assigning a new list changes a key of the pager effect, so highlighting and centring run
        // again on the fresh markers.
        marcadores = nuevos
        mapa.overlays.addAll(nuevos)
        miPosicion?.let { mapa.overlays.add(marcaPropia(context, mapa, it)) }
        mapa.invalidate()
        // yaEncuadrado is reset whenever the collector or filter changes. A new cut is framed once
        // its first non-empty list arrives, and later repaints within the same cut leave the
        // camera alone.
        if (!yaEncuadrado && visibles.isNotEmpty()) {
            yaEncuadrado = true
            encuadrar(mapa, visibles)
        }
    }

    // La cámara sigue al pager al deslizar las tarjetas.
    LaunchedEffect(pagerState.currentPage, marcadores) {
        // With no markers there is nothing to highlight or centre on.
        if (marcadores.isEmpty()) return@LaunchedEffect
        // This clamps the page to an existing marker. Example: page 4 with only 3 markers selects
        // index 2.
        val elegido = pagerState.currentPage.coerceIn(0, marcadores.lastIndex)
        marcadores.forEachIndexed { i, marca ->
            marca.setIcon(MapaOsm.pin(context, colorDe(visibles[i]), i == elegido))
        }
        // El pin elegido se dibuja encima de los demás.
        marcadores.getOrNull(elegido)?.let { marca ->
            if (mapa.overlays.remove(marca)) {
                mapa.overlays.add(marca)
            }
        }
        // The first run after a reframe skips the animation, so the zoomed-out framing is kept.
        if (seleccionInicial) {
            seleccionInicial = false
        } else {
            // The zoom never drops below ZOOM_CASA and never zooms out. Example: at zoom 12 the
            // camera goes to 17.5, and at zoom 18 it stays at 18. The animation lasts 600 ms.
            mapa.controller.animateTo(
                marcadores[elegido].position,
                maxOf(mapa.zoomLevelDouble, ZOOM_CASA),
                600L
            )
        }
        mapa.invalidate()
    }

    // Both fine and coarse location are requested. If either is granted, the lookup runs.
    val permisoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        if (permisos.values.none { it }) {
            // The snackbar is shown only when every requested permission was denied.
            scope.launch { snackbar.showSnackbar("Sin permiso de ubicación") }
        } else {
            buscandome = true
            scope.launch {
                // This takes the newest last known fix among the enabled providers, by fix time.
                // No new fix is requested, so the result may be stale or missing.
                val gestor = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val ultima = try {
                    gestor.getProviders(true)
                        .mapNotNull { gestor.getLastKnownLocation(it) }
                        .maxByOrNull { it.time }
                } catch (e: SecurityException) {
                    null
                }
                // The flag is reset before the snackbar suspends, so the button is enabled again
                // right away.
                buscandome = false
                if (ultima == null) {
                    snackbar.showSnackbar("No se pudo obtener tu ubicación")
                } else {
                    val punto = GeoPoint(ultima.latitude, ultima.longitude)
                    miPosicion = punto
                    // Markers whose id is ID_MI_POSICION are removed first, so repeated taps leave
                    // at most one own marker with that id.
                    mapa.overlays.removeAll { it is Marker && it.id == ID_MI_POSICION }
                    mapa.overlays.add(marcaPropia(context, mapa, punto))
                    mapa.controller.animateTo(punto, maxOf(mapa.zoomLevelDouble, ZOOM_CASA), 600L)
                    mapa.invalidate()
                }
            }
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        val estado = state
        // Loading always yields an empty visible list, so this branch shows the spinner for the
        // whole load.
        when {
            estado is UiState.Loading && visibles.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }

            else -> Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onBack) { Text("Volver") }
                    Spacer(Modifier.weight(1f))
                    if (onIrAClientes != null) {
                        TextButton(onClick = onIrAClientes) { Text("Ir a clientes") }
                    }
                }

                // On error the message appears above an empty map, and the navigation buttons stay
                // usable.
                if (estado is UiState.Error) {
                    Text(estado.message, modifier = Modifier.padding(16.dp))
                }

                // This counts filtered accounts that have no coordinates. They get no pin or card
                // but are reported here.
                if (sinUbicar > 0) {
                    Text(
                        "$sinUbicar sin ubicación",
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }

                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The factory returns the remembered MapView instead of creating one, so the
                    // effects above act on the view that is on screen.
                    AndroidView(factory = { mapa }, modifier = Modifier.fillMaxSize())
                    // The button is disabled while a lookup is running, which prevents overlapping
                    // permission requests and lookups.
                    Button(
                        onClick = {
                            permisoLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        },
                        enabled = !buscandome,
                        modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    ) {
                        Text(if (buscandome) "Buscando…" else "Mi ubicación")
                    }
                }

                // Pages index into the same visible list as the markers, so page N corresponds to
                // pin N.
                if (visibles.isNotEmpty()) {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxWidth()
                    ) { pagina ->
                        val cliente = visibles[pagina]
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp)
                                .clickable { onAbrirPrestamo(cliente.prestamoId) }
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(cliente.nombre)
                                if (mostrarCobrador) {
                                    // The collector id is shown only when more than one collector
                                    // appears among the visible accounts.
                                    Text("Cobrador ${cliente.cobradorId}")
                                }
                            }
                        }
                    }
                } else if (estado !is UiState.Loading) {
                    Text(
                        "No hay clientes para mostrar",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }
}
