/*
 * Wraps access checks for two tabs and builds the navigation host. The two access helpers share
 * one AuthManager call, and the two tab helpers differ only in the fixed tab key they pass to
 * irAPestana. ContenidoNavHost sizes the host from the scaffold padding and hands NavHost a
 * remembered graph builder.
 */
package com.daltedex.app.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.daltedex.app.core.AuthManager
import com.daltedex.app.core.Suplantacion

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
internal fun ContenidoNavHost(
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
