/*
 * Builds the app's navigation shell: a Scaffold whose top bar shows a banner while a Suplantacion
 * entry is active, and whose bottom bar shows the collector or admin tab bar depending on the role
 * and the current route. The active entry also starts a timer that returns to the SaaS panel when
 * it expires. A lifecycle observer calls Refresco whenever the app comes back to the foreground.
 * Tab taps go through irAPestana, which saves and restores each tab's back stack relative to an
 * anchor route, and volverAlPanelSaas clears those saved stacks before resetting the whole stack.
 */
package com.daltedex.app.navigation

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.daltedex.app.components.BarraAdmin
import com.daltedex.app.components.BarraCobrador
import com.daltedex.app.components.RUTAS_ADMIN
import com.daltedex.app.components.RUTAS_COBRADOR
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.Refresco
import com.daltedex.app.core.Suplantacion
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.daltedex.app.screens.BienvenidaScreen
import com.daltedex.app.screens.LoginScreen
import com.daltedex.app.screens.SplashScreen
import com.daltedex.app.viewmodel.AuthState
import com.daltedex.app.viewmodel.LoginViewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.daltedex.app.session.SessionManager
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.daltedex.app.screens.ClienteFormScreen
import com.daltedex.app.screens.ClientesScreen
import com.daltedex.app.screens.DashboardScreen
import com.daltedex.app.screens.MapaClientesScreen
import com.daltedex.app.screens.MisClientesScreen
import com.daltedex.app.screens.PrestamosScreen
import com.daltedex.app.screens.ClienteDetalleScreen
import com.daltedex.app.screens.GarantiaScreen
import com.daltedex.app.screens.MorososScreen
import com.daltedex.app.screens.PrestamoFormScreen
import com.daltedex.app.screens.SolicitudDetalleScreen
import com.daltedex.app.screens.SolicitudNuevaScreen
import com.daltedex.app.screens.SolicitudesScreen
import com.daltedex.app.screens.SaAppVersionScreen
import com.daltedex.app.screens.SaAuditoriaScreen
import com.daltedex.app.screens.SaEmpresaScreen
import com.daltedex.app.screens.SaFacturacionScreen
import com.daltedex.app.screens.SaMarcaScreen
import com.daltedex.app.screens.SaNuevaEmpresaScreen
import com.daltedex.app.screens.SaPlanesScreen
import com.daltedex.app.screens.SuperadminScreen
import com.daltedex.app.screens.AvisosOficinaScreen
import com.daltedex.app.screens.AvisosScreen
import com.daltedex.app.screens.CobrosScreen
import com.daltedex.app.screens.HistorialScreen
import com.daltedex.app.screens.PerfilScreen
import com.daltedex.app.screens.RutaScreen
import com.daltedex.app.screens.CajaReportesScreen
import com.daltedex.app.screens.CajaScreen
import com.daltedex.app.screens.GastosScreen
import com.daltedex.app.screens.HistorialCajaScreen
import com.daltedex.app.screens.LiquidacionScreen
import com.daltedex.app.screens.OperacionCajaScreen
import com.daltedex.app.screens.AuditoriaScreen
import com.daltedex.app.screens.ConfiguracionScreen
import com.daltedex.app.screens.PlanillaScreen
import com.daltedex.app.screens.SucursalesScreen
import com.daltedex.app.screens.UsuariosScreen
import com.daltedex.app.screens.ReportesScreen
import com.daltedex.app.screens.ReportePrestamosScreen
import com.daltedex.app.screens.SimuladorScreen

@Composable
fun NavGraph() {
    val navController = rememberNavController()
    val contexto = LocalContext.current
    val auth = remember { AuthManager(contexto) }
    // Wrapping cargar in remember runs it only on the first composition, not on every
    // recomposition.
    remember { Suplantacion.cargar(contexto) }
    // The entry keys the LaunchedEffect below, so setting or clearing it restarts or cancels the
    // expiry timer.
    val suplantacion = Suplantacion.activa

    /* Si la entrada tiene vigencia, al vencer se vuelve sola al panel SaaS. */
    LaunchedEffect(suplantacion) {
        suplantacion?.let { s ->
            delay((s.venceMs - System.currentTimeMillis()).coerceAtLeast(0L))
            volverAlPanelSaas(contexto, navController)
        }
    }

    /* Al volver a primer plano (cada ON_START salvo el primero) se avisa a Refresco para que
       la pantalla actual se recargue. */
    val duenoDelCiclo = LocalLifecycleOwner.current
    DisposableEffect(duenoDelCiclo) {
        // A newly added observer receives the catch-up ON_START for the current state, so skipping
        // the first one keeps the initial launch from triggering a refresh.
        var primeraVez = true
        val observador = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_START) {
                if (primeraVez) primeraVez = false else Refresco.avisar()
            }
        }
        duenoDelCiclo.lifecycle.addObserver(observador)
        // Removing the observer when the owner changes or the composable leaves keeps a stale
        // observer from firing Refresco.
        onDispose { duenoDelCiclo.lifecycle.removeObserver(observador) }
    }

    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val rutaActual = navBackStackEntry?.destination?.route

    val esCobrador = auth.esCobrador()
    val mostrarBarraCobrador = esCobrador && rutaActual in RUTAS_COBRADOR
    // A superadmin never gets a bottom bar, and neither role gets one on routes outside its tab
    // list.
    val mostrarBarraAdmin = !esCobrador && !auth.esSuperadmin() && rutaActual in RUTAS_ADMIN

    Scaffold(
        topBar = {
            if (suplantacion != null) {
                // Remembering the lambda keeps its identity stable across recompositions of the
                // top bar.
                val onVolver = remember(contexto, navController) { { volverAlPanelSaas(contexto, navController) } }
                BarraSuplantacion(info = suplantacion, onVolver = onVolver)
            }
        },
        bottomBar = {
            if (mostrarBarraCobrador) {
                val puedeVer = remember(auth) { { ruta: String -> auth.puedeVerRuta(ruta) } }
                val alNavegar = remember(navController) { { destino: String ->
                    irAPestana(navController, destino, Ruta.Cobrador.hoy)
                } }
                BarraCobrador(
                    rutaActual = rutaActual.orEmpty(),
                    puede = puedeVer,
                    onIr = alNavegar
                )
            }
            if (mostrarBarraAdmin) {
                val puedeVer = remember(auth) { { ruta: String -> auth.puedeVerRuta(ruta) } }
                val alNavegar = remember(navController) { { destino: String ->
                    irAPestana(navController, destino, Ruta.Admin.home)
                } }
                BarraAdmin(
                    rutaActual = rutaActual.orEmpty(),
                    puede = puedeVer,
                    onIr = alNavegar
                )
            }
        },
        content = { relleno ->
            ContenidoNavGraph(navController, suplantacion, esCobrador, auth, relleno)
        }
    )
}

/** Anclas de las pestañas: la raíz de cada barra inferior. */
object Ruta {
    object Cobrador { const val hoy = "ruta" }
    object Admin { const val home = "dashboard" }
}

/**
 * Las rutas del grafo (la tabla de rutas de NavGraph.2), cada una por su función de destino.
 * Para el cobrador, las pestañas principales no llevan flecha atrás.
 */
fun navGraphRoutes(esCobrador: Boolean, navController: NavHostController, auth: AuthManager, builder: NavGraphBuilder) = with(builder) {
    composable("splash") { splashRoute(navController, it) }
    composable("bienvenida") { bienvenidaRoute(navController, it) }
    composable("login") { loginRoute(navController, it) }
    // Para el cobrador, las pestañas principales no llevan flecha atrás
    val atrasDePestana: (() -> Unit)? = if (esCobrador) null else ({ navController.popBackStack() })
    composable("dashboard") { dashboardDestino(navController, it) }
    composable("clientes") { ClientesRoute(navController, auth, it) }
    composable("clientes_activos") { ClientesConVolverRoute(navController, auth, it) }
    composable("cliente_nuevo") { clienteFormDestino(navController, it) }
    composable("cliente_editar/{id}", arguments = listOf(navArgument("id") { configurarArgumentoId() })) {
        clienteFormConArgumento(navController, it)
    }
    composable("prestamos") { PrestamosRoute(navController, it) }
    composable("mis_clientes") { misClientesScreenEntry(navController, atrasDePestana, it) }
    composable("mapa") { MapaClientesRoute(navController, esCobrador, it) }
    composable("prestamo/{prestamoId}", listOf(navArgument("prestamoId") { configurarArgumentoId() })) { clienteDetalle(navController, it) }
    composable("prestamo_nuevo?solicitud={solicitud}", listOf(navArgument("solicitud") { configurarArgumentoSolicitudId() })) {
        prestamoFormDestino(navController, it)
    }
    // El id es el del préstamo cuya garantía se muestra.
    composable("garantia/{id}", listOf(navArgument("id") { configurarArgumentoId() })) { entrada ->
        GarantiaScreen(prestamoId = entrada.arguments?.getInt("id") ?: 0, onBack = { navController.popBackStack() })
    }
    composable("solicitudes") { solicitudesDestino(navController, it) }
    composable("solicitud_nueva?cliente={cliente}", listOf(navArgument("cliente") { configurarArgumentoEnteroConDefecto() })) { entrada ->
        SolicitudNuevaScreen(
            clienteId = entrada.arguments?.getInt("cliente") ?: 0,
            onBack = { navController.popBackStack() },
            // La solicitud creada reemplaza al formulario.
            onCreated = { id -> navController.navigate("solicitud/$id") { popUpTo("solicitud_nueva?cliente={cliente}") { inclusive = true } } },
        )
    }
    composable("solicitud/{id}", listOf(navArgument("id") { configurarArgumentoId() })) { entrada ->
        SolicitudDetalleScreen(
            solicitudId = entrada.arguments?.getInt("id") ?: 0,
            onBack = { navController.popBackStack() },
            onIrPrestamo = { solicitudId -> navController.navigate("prestamo_nuevo?solicitud=$solicitudId") },
            onPrestamoCreado = { prestamoId -> navController.navigate("prestamo/$prestamoId") },
        )
    }
    composable("morosos?pestana={pestana}", listOf(navArgument("pestana") { configurarArgumentoEnteroConDefecto() })) { entrada ->
        MorososScreen(
            onBack = { navController.popBackStack() },
            onVerDetalle = { navController.navigate("prestamo/$it") },
            pestanaInicial = entrada.arguments?.getInt("pestana") ?: 0,
        )
    }
    composable("superadmin") { SuperadminContent(navController, this, it) }
    composable("sa_planes") { SaPlanesContent(navController, this, it) }
    composable("sa_marca") { SaMarcaContent(navController, this, it) }
    composable("sa_app") { SaAppVersionContent(navController, this, it) }
    composable("sa_facturacion") { SaFacturacionContent(navController, this, it) }
    composable("sa_auditoria") { SaAuditoriaContent(navController, this, it) }
    composable("sa_empresa/{id}", arguments = listOf(navArgument("id") { idArgument(this) })) {
        SaEmpresaContent(navController, this, it)
    }
    composable("sa_nueva_empresa") { saNuevaEmpresaDestino(navController, it) }
    composable("ruta") {
        // onSalir hands exit to volverAlLogin. onNavegar passes any route string straight to
        // navigate, so the string must match a route registered in this graph, or navigate
        // throws IllegalArgumentException.
        RutaScreen(
            onBack = { navController.popBackStack() },
            onSalir = { navController.volverAlLogin() },
            onVerDetalle = { prestamoId ->
                navController.navigate("prestamo/$prestamoId")
            },
            // Navegar a cualquier pantalla indicada por su ruta
            onNavegar = { destino -> navController.navigate(destino) },
        )
    }
    composable("perfil") { perfilScreenEntry(navController, it) }
    composable("avisos") { AvisosRoute(navController, it) }
    composable("avisos_oficina") {
        AvisosOficinaScreen(
            onBack = { navController.popBackStack() },
            onAbrirPrestamo = { navController.navigate("prestamo/$it") }
        )
    }
    composable("historial") { historialScreenEntry(navController, it) }
    composable("cobros") { cobrosScreenEntry(navController, it) }
    composable("caja") {
        CajaScreen(
            null,
            onLiquidacionCaja = { cajaId -> navController.navigate("liquidacion_caja/$cajaId") },
            onHistorial = { navController.navigate("caja_historial") },
            onReportes = { navController.navigate("caja_reportes") },
            onLiquidacion = { navController.navigate("liquidacion") },
        )
    }
    composable("caja_reportes") {
        CajaReportesScreen(
            onBack = { navController.popBackStack() },
            onOperacion = { ref -> navController.navigate("caja_operacion/$ref") },
        )
    }
    composable("caja_operacion/{ref}") { entry ->
        val ref = entry.arguments?.getString("ref") ?: ""
        OperacionCajaScreen(
            referencia = ref,
            onBack = { navController.popBackStack() },
            // Solo se abre otra pantalla si se eligió otra operación.
            onOperacionClick = { otraRef -> if (otraRef != ref) navController.navigate("caja_operacion/$otraRef") },
        )
    }
    composable("caja_historial") { historialCajaScreenEntry(navController, it) }
    composable("liquidacion") { liquidacionScreenEntry(navController, it) }
    composable("liquidacion_caja/{caja}", arguments = listOf(navArgument("caja") { intNavArgument() })) {
        liquidacionCajaScreenEntry(navController, it)
    }
    composable("gastos") { gastosScreenEntry(navController, it) }
    composable("reportes") { ReportesRoute(navController, it) }
    composable("reporte_prestamos") { ReportePrestamosRoute(navController, it) }
    composable("simulador") { SimuladorRoute(atrasDePestana, it) }
    composable("usuarios") { UsuariosScreen(onBack = { navController.popBackStack() }) }
    composable("sucursales") { SucursalesScreen(onBack = { navController.popBackStack() }) }
    composable("planilla") { PlanillaScreen(onBack = { navController.popBackStack() }) }
    composable("auditoria") { AuditoriaScreen(onBack = { navController.popBackStack() }) }
    composable("configuracion") { ConfiguracionScreen(onBack = { navController.popBackStack() }) }
}

/**
 * Vuelve al panel SaaS (o al login si no se pudo volver): termina la suplantación, limpia los
 * back stacks guardados de las pestañas y navega vaciando toda la pila.
 */
private fun volverAlPanelSaas(contexto: android.content.Context, nav: androidx.navigation.NavHostController) {
    val volvio = Suplantacion.volver(contexto)
    /* Limpiar el back stack guardado de cada pestaña; los fallos se ignoran. */
    (RUTAS_COBRADOR + RUTAS_ADMIN).forEach { ruta ->
        runCatching { nav.clearBackStack(ruta) }
    }
    // popUpTo(0) with inclusive removes every entry, so Back cannot reach screens from the ended
    // session.
    nav.navigate(if (volvio) "superadmin" else "login") {
        popUpTo(0) { inclusive = true }
    }
}

/**
 * Navega a una pestaña del footer: popUpTo(ancla) guarda el estado de las pestañas y
 * launchSingleTop evita apilar duplicados.
 * Pulsar la pestaña raíz con pantallas abiertas encima vuelve a ella con su estado intacto.
 */
private fun irAPestana(nav: androidx.navigation.NavHostController, destino: String, ancla: String) {
    // popBackStack returns false when the anchor is not on the stack; in that case the code falls
    // through to a normal navigate.
    if (destino == ancla && nav.popBackStack(ancla, false)) return
    nav.navigate(destino) {
        // saveState keeps the stack above the anchor so that restoreState can bring it back when
        // that tab is chosen again.
        popUpTo(ancla) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

// Permission checks and tab navigation for the "ruta" and "dashboard" tabs,
// plus the content that hosts the NavHost.
internal fun puedeAccederRuta(auth: AuthManager, ruta: String) = auth.puede(ruta)
internal fun irAPestanaRuta(nav: NavHostController, ruta: String) = irAPestana(nav, ruta, "ruta")

/**
 * Same check as puedeAccederRuta; the tab does not change the result, only the route string does.
 */
internal fun puedeAccederDashboard(auth: AuthManager, ruta: String) = auth.puede(ruta)
internal fun irAPestanaDashboard(nav: NavHostController, ruta: String) = irAPestana(nav, ruta, "dashboard")

/**
 * Top padding and inset handling depend only on whether entrada is null; esCobrador and auth
 * affect only the graph.
 */
@Composable
internal fun ContenidoNavGraph(
    navController: NavHostController,
    entrada: Suplantacion.Info?,
    esCobrador: Boolean,
    auth: AuthManager,
    relleno: PaddingValues,
) {
    // Con entrada de suplantación, el host respeta el padding superior y
    // consume los insets del status-bar. Sin entrada, el contenido queda
    // pegado arriba (full-bleed); el padding inferior se aplica siempre.
    val hostModifier = Modifier
        .padding(
            top = if (entrada != null) relleno.calculateTopPadding() else 0.dp,
            bottom = relleno.calculateBottomPadding(),
        )
        .then(
            if (entrada != null) {
                // Consuming the status-bar insets keeps descendants from padding for the status
                // bar a second time.
                Modifier.consumeWindowInsets(WindowInsets.statusBars)
            } else {
                // The empty Modifier leaves the chain unchanged.
                Modifier
            }
        )
    // The lambda is rebuilt only when one of the three keys changes, so recompositions reuse it;
    // navGraphRoutes receives the builder receiver as its last argument.
    val construirGrafo: NavGraphBuilder.() -> Unit = remember(navController, esCobrador, auth) {
        { navGraphRoutes(esCobrador, navController, auth, this) }
    }
    // nav arranca en la pantalla neutral "splash".
    NavHost(
        navController = navController,
        startDestination = "splash",
        modifier = hostModifier,
        builder = construirGrafo,
    )
}

// Content of the splash, welcome and login routes of the navigation graph,
// with their remembered callbacks.
@Composable
fun AnimatedContentScope.splashRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // Removing splash inclusively leaves login or bienvenida as the new root of the back stack.
    val onNavigateToLogin = { navController.navigate("login") { popUpTo("splash") { inclusive = true } } }
    val onNavigateToBienvenida = { navController.navigate("bienvenida") { popUpTo("splash") { inclusive = true } } }
    // A new lambda is created on every recomposition, but remember keeps the first one per
    // navController, so SplashScreen gets a stable callback.
    SplashScreen(
        onGoToLogin = remember(navController) { onNavigateToLogin },
        onGoToBienvenida = remember(navController) { onNavigateToBienvenida },
    )
}

@Composable
fun AnimatedContentScope.bienvenidaRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // BienvenidaScreen chooses the target route, and bienvenida is always removed whichever route
    // it picks.
    val onDestino = { destino: String ->
        navController.navigate(destino) { popUpTo("bienvenida") { inclusive = true } }
    }
    BienvenidaScreen(onListo = remember(navController) { onDestino })
}

@Composable
fun AnimatedContentScope.loginRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val loginVm = viewModel<LoginViewModel>()
    val loginEstado = loginVm.state.collectAsState()
    val loginState by loginEstado
    // The effect restarts on each state change, and only Success navigates to the welcome screen.
    LaunchedEffect(loginState) { loginSuccessNavigation(loginVm, navController, loginEstado) }
    // The context is a key of the Google callback, so a new context yields a new callback.
    val contexto = LocalContext.current
    // Datos de la prueba que muestra el botón de Google: (prueba_dias, prueba_plan) de la configuración.
    val googlePref by loginVm.google.collectAsState()
    // When googlePref is null, googlePrueba is null; a null plan becomes an empty string.
    LoginScreen(
        state = loginState,
        onLogin = remember(loginVm) { { u, c -> loginVm.login(u, c) } },
        googlePrueba = googlePref?.let { it.prueba_dias to it.prueba_plan.orEmpty() },
        onLoginGoogle = remember(loginVm, contexto) { { loginVm.loginGoogle(contexto) } },
        onRegistrarGoogle = remember(loginVm) { loginVm::registrarGoogle },
        onCancelarRegistroGoogle = remember(loginVm) { loginVm::cancelarRegistroGoogle },
    )
}

/** Centraliza el cierre de sesión: vuelve al panel superadmin si esa sesión sigue activa, o al login. */
@JvmName("volverAlLoginDe")
private fun volverAlLogin(nav: NavHostController) = nav.volverAlLogin()

private fun NavHostController.volverAlLogin() {
    // Vacía el backstack de todas las rutas para que "atrás" no permita volver a ellas tras salir.
    (RUTAS_COBRADOR + RUTAS_ADMIN).forEach { runCatching { clearBackStack(it) } }
    // The session is read after the stacks are cleared, through the controller's own context.
    val sesion = SessionManager(context)
    // Only a live session whose role is exactly "superadmin" returns to the panel. Any other role,
    // or a logged-out state, goes to login.
    val destino = if (sesion.isLogged() && sesion.rol == "superadmin") "superadmin" else "login"
    // Popping to the graph root, inclusive, leaves the chosen destination as the only entry.
    navigate(destino) { popUpTo(0) { inclusive = true } }
}

/**
 * BANNER DE SUPLANTACIÓN.
 *
 * Componente de presentación: indica al super admin en qué empresa y como quién está dentro, con un
 * botón para terminar la suplantación.
 */
@Composable
private fun BarraSuplantacion(info: Suplantacion.Info, onVolver: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFB91C1C))
            .statusBarsPadding() // no se esconde bajo la barra de estado
            .padding(start = 14.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight(1f) the text takes the leftover width and ellipsizes after two lines, so a
        // long company name never pushes the button off screen.
        Text(
            text = "Estás dentro de ${info.empresa} como ${info.como}",
            style = MaterialTheme.typography.labelMedium,
            color = Color.White,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The button only invokes onVolver. Ending the impersonation is left to the caller.
        TextButton(
            onClick = onVolver,
            colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
        ) { Text("Terminar", fontWeight = FontWeight.Bold) }
    }
}

@Composable
internal fun AnimatedContentScope.dashboardDestino(navController: NavHostController, it: NavBackStackEntry) {
        val onRuta: () -> Unit = { navController.navigate("ruta") }
        val onNavegar: (String) -> Unit = { destino -> navController.navigate(destino) }
        val onCerrarSesion: () -> Unit = { volverAlLogin(navController) }
        DashboardScreen(onRuta = onRuta, onNavegar = onNavegar, onCerrarSesion = onCerrarSesion)
}

@Composable
internal fun AnimatedContentScope.clienteFormDestino(navController: NavHostController, it: NavBackStackEntry) {
        ClienteFormScreen(onVolver = { navController.popBackStack() })
}

@Composable
internal fun AnimatedContentScope.clienteFormConArgumento(navController: NavHostController, entrada: NavBackStackEntry) {
        val onVolver: () -> Unit = { navController.popBackStack() }
        // This is null when the entry has no arguments bundle, and the form then gets no client
        // id.
        val id = entrada.arguments?.getInt("id")
        ClienteFormScreen(onVolver = onVolver, clienteId = id)
}

/** Destino Detalle del Cliente. */
@Composable
private fun AnimatedContentScope.clienteDetalle(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // A null arguments bundle or a missing key both give 0, because Bundle.getInt returns 0 by
    // default.
    val prestamoId = backStackEntry.arguments?.getInt("prestamoId") ?: 0
    ClienteDetalleScreen(
        prestamoId = prestamoId,
        onBack = { navController.popBackStack() },
        onEditar = { id -> navController.navigate("cliente_editar/$id") },
        onVerGarantia = { id -> navController.navigate("garantia/$id") },
        onVerPrestamo = { id -> 
            navController.navigate("prestamo/$id") {
                // Pops through the current loan destination, itself included, so the new loan
                // screen replaces it instead of stacking another copy.
                popUpTo("prestamo/{prestamoId}") { inclusive = true }
            }
        }
    )
}

@Composable
internal fun AnimatedContentScope.prestamoFormDestino(navController: NavHostController, entrada: NavBackStackEntry) {
        val onVolver: () -> Unit = { navController.popBackStack() }
        // Falls back to 0 when there are no arguments, which matches the default in
        // configurarArgumentoSolicitudId.
        val solicitudId = entrada.arguments?.getInt("solicitud") ?: 0
        PrestamoFormScreen(onBack = onVolver, solicitudInicial = solicitudId)
}

@Composable
internal fun AnimatedContentScope.solicitudesDestino(navController: NavHostController, it: NavBackStackEntry) {
        val onVolver: () -> Unit = { navController.popBackStack() }
        val onNueva: () -> Unit = { navController.navigate("solicitud_nueva") }
        val onVer: (Int) -> Unit = { id -> navController.navigate("solicitud/$id") }
        SolicitudesScreen(onVolver = onVolver, onNueva = onNueva, onVer = onVer)
}

/**
 * The argument is an integer with no default, so the route must supply it.
 */
private fun NavArgumentBuilder.configurarArgumentoId() {
    type = NavType.IntType
}

/**
 * Back is handed to the caller's atrasDePestana rather than popping the stack.
 */
@Composable
private fun AnimatedContentScope.misClientesScreenEntry(
    navController: NavHostController,
    atrasDePestana: (() -> Unit)?,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    // No new-client callback is given. The chosen client's loan id is appended to the route, so
    // loan 12 navigates to prestamo/12.
    MisClientesScreen(
        onBack = atrasDePestana,
        onNavigateToMapa = { navController.navigate("mapa") },
        onNavigateToNuevoCliente = null,
        onNavigateToPrestamo = { prestamoId ->
            navController.navigate("prestamo/" + prestamoId)
        }
    )
}

@Composable
fun AnimatedContentScope.MapaClientesRoute(
    navController: NavHostController,
    esCobrador: Boolean,
    backStackEntry: NavBackStackEntry,
) {
    // The trailing Unit makes the lambda a () -> Unit even though popBackStack returns a Boolean.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onPrestamo = remember(navController) { { id: Int -> navController.navigate("prestamo/$id") } }
    // Non-collectors get a null onIrAClientes, so the screen receives no "mis_clientes" action;
    // collectors get a remembered navigation lambda.
    val irAClientes = if (esCobrador) remember(navController) { { navController.navigate("mis_clientes") } } else null
    MapaClientesScreen(onBack = onBack, onAbrirPrestamo = onPrestamo, onIrAClientes = irAClientes)
}

@Composable
fun AnimatedContentScope.ClientesRoute(
    navController: NavHostController,
    auth: AuthManager,
    backStackEntry: NavBackStackEntry,
) {
    val onClienteNuevo = remember(navController) { { navController.navigate("cliente_nuevo") } }
    // The edit callback exists only when auth.puede grants "clientes.editar"; otherwise the screen
    // gets null, so an id such as 12 never leads to "cliente_editar/12".
    val onClienteEditar =
        if (auth.puede("clientes.editar")) remember(navController) { { id: Int -> navController.navigate("cliente_editar/$id") } }
        else null
    // Passes a null onBack, unlike ClientesConVolverRoute, which pops the back stack.
    ClientesScreen(onBack = null, onClienteNuevo = onClienteNuevo, onClienteEditar = onClienteEditar)
}

@Composable
fun AnimatedContentScope.ClientesConVolverRoute(
    navController: NavHostController,
    auth: AuthManager,
    backStackEntry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onClienteNuevo = remember(navController) { { navController.navigate("cliente_nuevo") } }
    val onClienteEditar =
        if (auth.puede("clientes.editar")) remember(navController) { { id: Int -> navController.navigate("cliente_editar/$id") } }
        else null
    ClientesScreen(onBack = onBack, onClienteNuevo = onClienteNuevo, true, onClienteEditar = onClienteEditar)
}

@Composable
fun AnimatedContentScope.PrestamosRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val onPrestamoNuevo = remember(navController) { { navController.navigate("prestamo_nuevo") } }
    val onPrestamoClick = remember(navController) { { id: Int -> navController.navigate("prestamo/$id") } }
    // Tapping loan 5 opens "prestamo/5"; onBack is null here as well.
    PrestamosScreen(onBack = null, onPrestamoNuevo = onPrestamoNuevo, onPrestamoClick = onPrestamoClick)
}

private fun NavArgumentBuilder.configurarArgumentoSolicitudId() {
    type = NavType.IntType
    defaultValue = 0
}

private fun NavArgumentBuilder.configurarArgumentoEnteroConDefecto() {
    type = NavType.IntType
    defaultValue = 0
}

// Destinos del superadmin: el panel y sus pantallas, y la ficha de empresa.
@Composable
private fun SuperadminContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    // Every callback only navigates or returns to login. The selected id is embedded in the route
    // string, so id 7 produces "sa_empresa/7".
    SuperadminScreen(
        onBackToLogin = { navController.volverAlLogin() },
        onEmpresaSelected = { id -> navController.navigate("sa_empresa/$id") },
        onNuevaEmpresa = { navController.navigate("sa_nueva_empresa") },
        onFacturacion = { navController.navigate("sa_facturacion") },
        onAuditoria = { navController.navigate("sa_auditoria") },
        onPlanes = { navController.navigate("sa_planes") },
        onMarca = { navController.navigate("sa_marca") },
        onAppVersion = { navController.navigate("sa_app") }
    )
}

@Composable
private fun SaPlanesContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    // popBackStack removes this entry and reveals the one below, which is the screen that
    // navigated here.
    SaPlanesScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun SaMarcaContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    SaMarcaScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun SaAppVersionContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    SaAppVersionScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun SaFacturacionContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    SaFacturacionScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun SaAuditoriaContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
    SaAuditoriaScreen(onBack = { navController.popBackStack() })
}

private fun idArgument(navArgument: NavArgumentBuilder) {
    // Typing the argument as IntType lets the company content read it with getInt instead of
    // parsing a string.
    navArgument.type = NavType.IntType
}

@Composable
private fun SaEmpresaContent(navController: NavHostController, animatedContentScope: AnimatedContentScope, entrada: NavBackStackEntry) {
    // Falls back to 0 when the entry carries no arguments bundle. Bundle.getInt also yields 0 for
    // a missing key, so both cases reach the screen as 0.
    val empresaId = entrada.arguments?.getInt("id") ?: 0
    // The two exits differ: onBack pops a single entry, while onDentro delegates to
    // alEntrarEnEmpresa, which also receives the animation scope.
    SaEmpresaScreen(empresaId, onBack = { navController.popBackStack() }, onDentro = { alEntrarEnEmpresa(navController, animatedContentScope) })
}

/** Tras entrar a una empresa: su usuario empieza en su inicio, sin la pila del panel. */
fun alEntrarEnEmpresa(navController: NavHostController, animatedContentScope: AnimatedContentScope) =
    limpiarYNavegarDashboard(navController)

fun limpiarYNavegarDashboard(navController: NavHostController) {
    // Both role route lists are combined so saved state is dropped no matter which role's screens
    // were visited.
    val todas = RUTAS_COBRADOR + RUTAS_ADMIN
    // Each clearBackStack failure is swallowed, so one bad route cannot stop the loop or the
    // navigation that follows.
    todas.forEach { ruta ->
        try { navController.clearBackStack(ruta) } catch (_: Throwable) {}
    }
    // Popping inclusively up to id 0 empties the stack, which leaves dashboard as the only entry.
    navController.navigate("dashboard") {
        popUpTo(0) { inclusive = true }
    }
}

@Composable
internal fun AnimatedContentScope.saNuevaEmpresaDestino(navController: NavHostController, it: NavBackStackEntry) {
        val onVolver: () -> Unit = { navController.popBackStack() }
        val onEmpresa: (Int) -> Unit = { id ->
            navController.navigate("sa_empresa/$id") {
                // Because the creation form is popped inclusively, back from a route such as
                // "sa_empresa/7" skips the finished form.
                popUpTo("sa_nueva_empresa") { inclusive = true }
            }
        }
        SaNuevaEmpresaScreen(onVolver = onVolver, onEmpresa = onEmpresa)
}

@Composable
private fun AnimatedContentScope.cobrosScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    CobrosScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun AnimatedContentScope.historialScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    HistorialScreen(onBack = { navController.popBackStack() })
}

@Composable
private fun AnimatedContentScope.perfilScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    // Each action pushes a fixed route onto the stack. Logout hands the same controller to
    // volverAlLogin.
    PerfilScreen(
        onNavigateToLiquidacion = { navController.navigate("liquidacion") },
        onNavigateToHistorial = { navController.navigate("historial") },
        onNavigateToMapa = { navController.navigate("mapa") },
        onLogout = {
            navController.volverAlLogin()
        }
    )
}

@Composable
fun AnimatedContentScope.AvisosRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    AvisosScreen(onBack = onBack)
}

/**
 * Like the other entry functions here, this receives the back-stack entry but never reads it. Back
 * press pops one destination off the controller's stack.
 */
@Composable
private fun AnimatedContentScope.historialCajaScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    HistorialCajaScreen(onBack = { navController.popBackStack() })
}

/**
 * Declares the argument as an Int so the route segment is parsed to a number, the form that getInt
 * reads in the caja entry below.
 */
private fun NavArgumentBuilder.intNavArgument() {
    type = NavType.IntType
}

@Composable
private fun AnimatedContentScope.liquidacionScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    // Gastos is pushed on top of this liquidation screen, so backing out of gastos returns here.
    LiquidacionScreen(
        onBack = { navController.popBackStack() },
        onNavigateToGastos = { navController.navigate("gastos") }
    )
}

/**
 * Shows the same liquidation screen as the entry above, scoped to the caja argument taken from the
 * back-stack entry.
 */
@Composable
private fun AnimatedContentScope.liquidacionCajaScreenEntry(
    navController: NavHostController,
    entrada: NavBackStackEntry
) {
    // The Elvis gives 0 when the entry has no argument bundle, and Bundle.getInt also gives 0 when
    // the key is absent. So a route carrying caja 7 yields 7, and one without it yields 0.
    val cajaId = entrada.arguments?.getInt("caja") ?: 0
    LiquidacionScreen(
        onBack = { navController.popBackStack() },
        onNavigateToGastos = { navController.navigate("gastos") },
        cajaId = cajaId
    )
}

@Composable
private fun AnimatedContentScope.gastosScreenEntry(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    GastosScreen(onBack = { navController.popBackStack() })
}

/**
 * Pops only the top destination and discards the Boolean from popBackStack, which is false when
 * nothing could be popped.
 */
private fun NavHostController.popBackFromScreen() {
    popBackStack()
}

@Composable
fun AnimatedContentScope.ReportesRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    ReportesScreen(onBack = onBack)
}

/**
 * Hands the caller's back action straight to the simulator, so going back is decided by the caller
 * and not by this route.
 */
@Composable
fun AnimatedContentScope.SimuladorRoute(
    atrasDePestana: (() -> Unit)?,
    backStackEntry: NavBackStackEntry,
) {
    SimuladorScreen(onBack = atrasDePestana)
}

@Composable
fun AnimatedContentScope.ReportePrestamosRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // Opens the same "prestamo/{id}" destination that the loan list and the client map use.
    val onPrestamo = remember(navController) { { id: Int -> navController.navigate("prestamo/$id") } }
    ReportePrestamosScreen(onBack = onBack, onAbrirPrestamo = onPrestamo)
}
