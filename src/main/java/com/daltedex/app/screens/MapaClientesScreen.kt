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
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.daltedex.app.R
import com.daltedex.app.components.AccionTile
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.MapaOsm
import com.daltedex.app.core.UbicacionHelper
import com.daltedex.app.core.dineroCorto
import com.daltedex.app.models.ClienteCartera
import com.daltedex.app.models.CobradorFila
import com.daltedex.app.network.RetrofitClient
import com.daltedex.app.viewmodel.FiltroMapa
import com.daltedex.app.viewmodel.MapaClientesViewModel
import com.daltedex.app.viewmodel.UiState
import com.daltedex.app.viewmodel.filtrarParaMapa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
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
    val filtrados = remember(clientes, filtro) { filtrarParaMapa(clientes, filtro) }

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
    val miPosicion = remember { mutableStateOf<GeoPoint?>(null) }
    val buscandome = remember { mutableStateOf(false) }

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
        miPosicion.value?.let { mapa.overlays.add(marcaPropia(context, mapa, it)) }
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
            buscandome.value = true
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
                buscandome.value = false
                if (ultima == null) {
                    snackbar.showSnackbar("No se pudo obtener tu ubicación")
                } else {
                    val punto = GeoPoint(ultima.latitude, ultima.longitude)
                    miPosicion.value = punto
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

            else -> MapaClientesScreenContent(
                mapa, visibles, sinUbicar, onBack, estado, vm, filtro, cobradores, cobradorId, context, scope,
                permisoLauncher, pagerState, snackbar, buscandome, miPosicion, filtrados, onIrAClientes,
                mostrarCobrador, onAbrirPrestamo, padding,
            )
        }
    }
}

// Contenido del scaffold de la pantalla de mapa: el mapa, la cabecera, los filtros,
// el selector de cobrador, los estados de carga/error y las acciones de abajo.
@Composable
private fun MapaClientesScreenContent(
    mapa: MapView,
    visibles: List<ClienteCartera>,
    sinUbicar: Int,
    onBack: () -> Unit,
    state: UiState<List<ClienteCartera>>,
    vm: MapaClientesViewModel,
    filtro: FiltroMapa,
    cobradores: List<CobradorFila>,
    cobradorId: Int,
    contexto: Context,
    alcance: CoroutineScope,
    pedirPermisoGps: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pager: PagerState,
    snackbar: SnackbarHostState,
    buscandome: MutableState<Boolean>,
    miPosicion: MutableState<GeoPoint?>,
    filtrados: List<ClienteCartera>,
    onIrAClientes: (() -> Unit)?,
    conCobrador: Boolean,
    onAbrirPrestamo: (Int) -> Unit,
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
            factory = { mapaFactory(mapa, it) },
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
                        onClick = { elegirFiltro(vm, f) },
                        label = { EtiquetaFiltro(f) },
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
                        elegirCobrador(vm, id)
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
                ErrorContenido(state, vm)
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
                onClick = { pedirOCentrar(contexto, pedirPermisoGps, alcance, snackbar, mapa, buscandome, miPosicion) },
                modifier = Modifier
                    .padding(end = 16.dp, bottom = 12.dp)
                    .size(46.dp),
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = ChartPalette.ACTIVO,
            ) {
                IconoCentrar(buscandome)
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
                    SinUbicarTexto(filtrados, sinUbicar, onIrAClientes)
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
                    FichaPagina(visibles, conCobrador, onAbrirPrestamo, page)
                }
            }
        }
    }
}

/** Centra el mapa en la última posición conocida del teléfono y la marca como la propia. */
private fun centrarEnMi(
    alcance: CoroutineScope,
    contexto: Context,
    snackbar: SnackbarHostState,
    mapa: MapView,
    buscandome: MutableState<Boolean>,
    miPosicion: MutableState<GeoPoint?>,
) {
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
            mapa.overlays.removeAll { it is Marker && it.id == ID_MI_POSICION }
            mapa.overlays.add(marcaPropia(contexto, mapa, pos))
            mapa.controller.animateTo(pos)
            mapa.invalidate()
        }
    }
}

// Content of the client detail card: avatar, name, address, collector,
// balance and the call, WhatsApp and directions action tiles.
@Composable
private fun ColumnScope.fichaMapaCajitaContent(
    cliente: ClienteCartera,
    conCobrador: Boolean,
    contexto: Context,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        AvatarMapa(cliente)
        // weight(1f) gives this column only the width left after the avatar and the balance
        // column, so long names and addresses are cut to one line instead of pushing the balance
        // off the card.
        Column(Modifier.weight(1f)) {
            Text(
                cliente.nombre ?: "—",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
            )
            // takeIf turns a blank address into null, so both null and whitespace-only values fall
            // through to the placeholder text.
            Text(
                cliente.direccion?.takeIf { it.isNotBlank() }
                    ?: "Sin dirección anotada",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            // Cobrador asignado, solo cuando conCobrador.
            if (conCobrador) cliente.cobrador?.takeIf { it.isNotBlank() }?.let { cob ->
                Text(
                    cob,
                    style = MaterialTheme.typography.labelSmall,
                    color = ChartPalette.ACTIVO,
                    maxLines = 1,
                )
            }
        }
        // Without a weight this column keeps its natural width and stays right-aligned against the
        // end of the row.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                dineroCorto(cliente.saldo),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The same tieneVencido flag picks both the label and its color, so the overdue amount
            // and the VENCIDA color always appear together.
            Text(
                // "vencido X" / "al día".
                if (cliente.tieneVencido) "vencido ${dineroCorto(cliente.vencido)}" else "al día",
                style = MaterialTheme.typography.labelSmall,
                color = if (cliente.tieneVencido) ChartPalette.VENCIDA else ChartPalette.PAGADO,
            )
        }
    }

    Spacer(Modifier.height(10.dp))

    // Acciones rápidas en una sola fila.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A blank number becomes null here, so one null check disables both phone tiles, though
        // their lambdas still receive the nullable value.
        val telefono = cliente.telefono?.takeIf { it.isNotBlank() }
        // Each of the three tiles takes weight(1f), so each gets a third of the row minus the two
        // 6dp gaps.
        AccionTile("Llamar", ChartPalette.ACTIVO, Modifier.weight(1f),
            habilitado = telefono != null) { llamarCliente(telefono, contexto) }
        AccionTile("WhatsApp", ChartPalette.PAGADO, Modifier.weight(1f),
            habilitado = telefono != null,
            logo = R.drawable.logo_whatsapp) { whatsappCliente(telefono, contexto) }
        // This tile passes no enabled flag, unlike the two before it.
        AccionTile("Cómo llegar", ChartPalette.PARCIAL, Modifier.weight(1f)) { comoLlegarCliente(cliente, contexto) }
    }
}

// Llamar al cliente. Sólo si tiene teléfono cargado.
private fun llamarCliente(telefono: String?, contexto: android.content.Context) {
    if (telefono != null) UbicacionHelper.llamar(contexto, telefono)
}

// Abrir chat de WhatsApp con el cliente. Sólo si tiene teléfono cargado.
private fun whatsappCliente(telefono: String?, contexto: android.content.Context) {
    if (telefono != null) UbicacionHelper.whatsapp(contexto, telefono)
}

// Cómo llegar. Sólo si el cliente tiene coordenadas cargadas.
private fun comoLlegarCliente(cliente: ClienteCartera, contexto: android.content.Context) {
    val punto = cliente.punto
    if (punto != null) {
        // The pair's first and second components are passed in that order, along with the client's
        // name.
        UbicacionHelper.comoLlegar(contexto, punto.first, punto.second, cliente.nombre)
    }
}

@Composable
private fun AvatarMapa(cliente: ClienteCartera) {
    // Both branches share this modifier, so the photo and the placeholder get the same 42 dp size
    // and circular clip.
    val mod = Modifier
        .size(42.dp)
        .clip(CircleShape)
    // Null, empty and whitespace-only values all fall back to the placeholder, so no image request
    // is made for them.
    if (cliente.foto.isNullOrBlank()) {
        Box(
            mod.background(ChartPalette.ACTIVO),
            contentAlignment = Alignment.Center
        ) {
            // An initial of "?" shows the person icon instead of the letter.
            if (cliente.inicial == "?") {
                Icon(Icons.Rounded.Person, null, Modifier.size(20.dp), tint = Color.White)
            } else {
                Text(
                    cliente.inicial,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
    } else {
        // The photo value is known to be non-blank here and is turned into a full URL. Crop fills
        // the clipped circle without distortion.
        AsyncImage(
            model = RetrofitClient.urlDeArchivo(cliente.foto),
            contentDescription = cliente.nombre,
            contentScale = ContentScale.Crop,
            modifier = mod
        )
    }
}

/** Factory del AndroidView: devuelve siempre la misma instancia del mapa. */
private fun mapaFactory(mapa: MapView, ctx: Context): MapView = mapa

/**
 * Forwards the chosen filter to the view model, which recomputes what the map shows.
 */
private fun elegirFiltro(vm: MapaClientesViewModel, opcion: FiltroMapa) {
    vm.cambiarFiltro(opcion)
}

@Composable
private fun EtiquetaFiltro(opcion: FiltroMapa) {
    Text(opcion.etiqueta)
}

/**
 * Forwards the chosen collector id to the view model.
 */
private fun elegirCobrador(vm: MapaClientesViewModel, cobrador: Int) {
    vm.cambiarCobrador(cobrador)
}

/**
 * Shows the error message in the theme's error color, and the retry button calls cargar() again on
 * the same view model.
 */
@Composable
private fun ColumnScope.ErrorContenido(s: UiState.Error, vm: MapaClientesViewModel) {
    Text(s.message, color = MaterialTheme.colorScheme.error)
    Spacer(Modifier.height(8.dp))
    TextButton(onClick = { vm.cargar() }) { Text("Reintentar") }
}

/**
 * Decide qué hace un toque del botón "centrarme":
 *  · con permiso → centra el mapa;
 *  · sin permiso → abre el diálogo del sistema.
 */
private fun pedirOCentrar(
    contexto: Context,
    pedirPermisoGps: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    alcance: CoroutineScope,
    snackbar: SnackbarHostState,
    mapa: MapView,
    buscandome: MutableState<Boolean>,
    miPosicion: MutableState<GeoPoint?>
) {
    // With permission, centering goes ahead at once. Without it, only the request is launched, and
    // any follow-up depends on the launcher's result callback supplied by the caller.
    if (UbicacionHelper.tienePermiso(contexto)) {
        centrarEnMi(alcance, contexto, snackbar, mapa, buscandome, miPosicion)
    } else {
        // Both fine and coarse location are requested in one dialog, and the result arrives as a
        // map from permission name to granted flag.
        pedirPermisoGps.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
}

@Composable
private fun IconoCentrar(buscandome: MutableState<Boolean>) {
    // While buscandome is true, a spinner of the same 20 dp size replaces the icon, so the button
    // keeps its size.
    if (buscandome.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = ChartPalette.ACTIVO
        )
    } else {
        Icon(Icons.Rounded.MyLocation, "Centrar en mi ubicación", Modifier.size(20.dp))
    }
}

/**
 * Dos lecturas distintas según la causa del vacío: un filtro sin resultados no es lo
 * mismo que clientes sin ubicación (que sí tienen solución, en su ficha). En el
 * segundo caso el texto lleva a la herramienta concreta.
 *
 * La ubicación hay que marcarla desde la ficha del cliente porque se guarda
 * estando parado en su puerta.
 */
@Composable
private fun ColumnScope.SinUbicarTexto(
    filtrados: List<ClienteCartera>,
    sinUbicar: Int,
    onIrAClientes: (() -> Unit)?
) {
    // An empty filtered list means the filter matched nobody. Otherwise clients exist but none is
    // located, for example 4 filtered clients with sinUbicar 4 give "Ninguno de estos 4
    // clientes…".
    val texto = if (filtrados.isEmpty()) {
        "No hay clientes en este filtro."
    } else {
        "Ninguno de estos $sinUbicar clientes tiene la casa marcada."
    }
    Text(texto, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    // The hint and the shortcut appear only when some clients lack a location and the caller
    // passed a navigation callback. A null callback hides both.
    if (sinUbicar > 0 && onIrAClientes != null) {
        Spacer(Modifier.height(6.dp))
        Text(
            "La ubicación se guarda desde la ficha del cliente, estando parado en su puerta.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        TextButton(onClick = onIrAClientes) { Text("Ir a Clientes") }
    }
}

/** Una hoja del pager: la ficha del cliente en esa página, que abre su préstamo. */
@Composable
private fun PagerScope.FichaPagina(
    visibles: List<ClienteCartera>,
    conCobrador: Boolean,
    onAbrirPrestamo: (Int) -> Unit,
    pagina: Int
) {
    // pagina must be a valid index into visibles.
    val cliente = visibles[pagina]
    // The open action reads visibles[pagina] again when tapped and passes that client's
    // prestamoId.
    FichaMapa(
        cliente = cliente,
        conCobrador = conCobrador,
        onAbrir = { onAbrirPrestamo(visibles[pagina].prestamoId) }
    )
}

/** El color del cliente: vencido o al día. */
private fun colorDe(cliente: ClienteCartera): Color =
    if (cliente.tieneVencido) ChartPalette.VENCIDA else ChartPalette.PAGADO

/** La marca del punto propio, centrada sobre la posición y sin ventana de información. */
private fun marcaPropia(ctx: Context, mapa: MapView, punto: GeoPoint) =
    Marker(mapa).apply {
        id = ID_MI_POSICION
        position = punto
        // Anchoring at 0.5, 0.5 puts the icon's center on the position.
        setAnchor(0.5f, 0.5f)
        icon = MapaOsm.puntoPropio(ctx, ChartPalette.ACTIVO)
        // With no info window, tapping the marker opens no bubble.
        infoWindow = null
    }

/**
 * Encuadra el mapa sobre los clientes ubicados: con un solo punto lo centra con zoom
 * fijo; con varios ajusta el mapa a la caja que los contiene.
 */
private fun encuadrar(mapa: MapView, clientes: List<ClienteCartera>) {
    // distinct drops repeated coordinates, so two clients at the same house count as one point and
    // take the single-point branch.
    val puntos = clientes
        .mapNotNull { it.punto }
        .distinct()
        .map { (lat, lng) -> GeoPoint(lat, lng) }
    // With no located client, the camera is left untouched.
    if (puntos.isEmpty()) return
    // The camera change is posted to the view's UI thread queue instead of running immediately.
    mapa.post {
        if (puntos.size == 1) {
            // A single point gets a fixed zoom of 17.5, because a bounding box around one point
            // has no size.
            mapa.controller.setZoom(17.5)
            mapa.controller.setCenter(puntos.first())
        } else {
            // Any exception from zooming to the box is discarded, leaving the map where it was.
            runCatching {
                // The box is scaled by 1.35 so that edge markers sit inside the view. The zoom is
                // not animated and keeps a 160 pixel border.
                mapa.zoomToBoundingBox(
                    BoundingBox.fromGeoPointsSafe(puntos).increaseByScale(1.35f),
                    false,
                    160
                )
            }
        }
    }
}

// Chip that shows the chosen cobrador and opens a dropdown to pick one; id 0 means all.
@Composable
private fun SelectorCobrador(cobradores: List<Pair<Int, String>>, elegido: Int, onElegir: (Int) -> Unit) {
    // remember keeps the open flag across recompositions, and both a pick and a dismiss set it
    // back to closed.
    var abierto by remember { mutableStateOf(false) }
    // If elegido matches no pair, the label falls back to the all-cobradores text. For example, 0
    // does this, and so does 7 when the list holds only 3 and 5. With duplicate ids, the first
    // match wins.
    val nombre = cobradores.firstOrNull { it.first == elegido }?.second ?: "Todos los cobradores"
    Box(contentAlignment = Alignment.TopStart) {
        // Any nonzero elegido draws the chip as selected with the ACTIVO container colour, even an
        // id missing from the list.
        FilterChip(
            selected = elegido != 0,
            onClick = { abierto = true },
            label = { Text(nombre, maxLines = 1) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = MaterialTheme.colorScheme.surface,
                selectedContainerColor = ChartPalette.ACTIVO,
            ),
            border = null,
        )
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // This fixed first entry sends 0, so the cobradores list never needs its own "all"
            // entry.
            DropdownMenuItem(
                text = { Text("Todos los cobradores") },
                onClick = { abierto = false; onElegir(0) },
            )
            // Entries follow list order, and each one sets the menu closed before it calls
            // onElegir.
            cobradores.forEach { (id, nombreCobrador) ->
                DropdownMenuItem(
                    text = { Text(nombreCobrador) },
                    onClick = { abierto = false; onElegir(id) },
                )
            }
        }
    }
}

// --- Ficha de cliente del mapa ---

@Composable
private fun FichaMapa(cliente: ClienteCartera, conCobrador: Boolean, onAbrir: () -> Unit) {
    // LocalContext.current can only be read during composition, so the context is captured here
    // and passed down.
    val contexto = androidx.compose.ui.platform.LocalContext.current
    // A tap on the card runs onAbrir.
    CajitaSuave(modifier = Modifier.fillMaxWidth(), relleno = 10, onClick = onAbrir) {
        fichaMapaCajitaContent(cliente, conCobrador, contexto)
    }
}
