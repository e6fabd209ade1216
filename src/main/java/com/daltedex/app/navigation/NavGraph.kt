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
    val entrada4 = Suplantacion.activa

    /* Si la entrada tiene vigencia, al vencer se vuelve sola al panel SaaS. */
    LaunchedEffect(entrada4) {
        entrada4?.let { s ->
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
    val puedeCobrador = esCobrador && rutaActual in RUTAS_COBRADOR
    // A superadmin never gets a bottom bar, and neither role gets one on routes outside its tab
    // list.
    val puedeAdmin = !esCobrador && !auth.esSuperadmin() && rutaActual in RUTAS_ADMIN

    Scaffold(
        topBar = {
            if (entrada4 != null) {
                // Remembering the lambda keeps its identity stable across recompositions of the
                // top bar.
                val onVolver = remember(contexto, navController) { { volverAlPanelSaas(contexto, navController) } }
                BarraSuplantacion(info = entrada4, onVolver = onVolver)
            }
        },
        bottomBar = {
            if (puedeCobrador) {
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
            if (puedeAdmin) {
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
            ContenidoNavGraph(navController, entrada4, esCobrador, auth, relleno)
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
    composable("reportes") { ReportesRoute(navController, it) }
    composable("reporte_prestamos") { ReportePrestamosRoute(navController, it) }
    // Para el cobrador, las pestañas principales no llevan flecha atrás
    val atrasDePestana: (() -> Unit)? = if (esCobrador) null else ({ navController.popBackStack() })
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
