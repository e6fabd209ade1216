/*
 * Builds an admin bottom bar that shows a fixed list of destinations, keeping each one that needs
 * no permission or passes the `puede` check. It draws one tab per visible destination and, when
 * the user may create loans or clients, places a central "+" button in the middle of the row. The
 * "+" sets a remembered flag that shows a full-screen popup menu. Picking an entry clears that
 * flag before passing the route to `onIr`, and tapping the scrim clears it through `onCerrar`.
 * `RUTAS_ADMIN` gives other code the set of tab routes.
 */
package com.daltedex.app.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Dashboard as DashboardRounded
import androidx.compose.material.icons.rounded.Group as GroupRounded
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.RequestQuote as RequestQuoteRounded
import androidx.compose.material.icons.rounded.Wallet as WalletRounded
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

/**
 * One tab: `ruta` is what `onIr` receives, `icono` is drawn when inactive and `iconoActivo` when
 * selected, and `capacidad` is the permission key handed to `puede`.
 */
private data class DestinoAdmin(
    val ruta: String,
    val etiqueta: String,
    val icono: ImageVector,
    val iconoActivo: ImageVector,
    val capacidad: String = ""  // "" = siempre visible
)

/**
 * List order is the left-to-right tab order, and the "+" position is counted on this order after
 * filtering.
 */
private val DESTINOS_ADMIN = listOf(
    DestinoAdmin("dashboard", "Panel",     Icons.Outlined.Dashboard,    Icons.Rounded.DashboardRounded),
    DestinoAdmin("clientes",  "Clientes",  Icons.Outlined.Group,        Icons.Rounded.GroupRounded,        "clientes.ver"),
    DestinoAdmin("prestamos", "Préstamos", Icons.Outlined.RequestQuote, Icons.Rounded.RequestQuoteRounded, "prestamos.ver"),
    DestinoAdmin("caja",      "Caja",      Icons.Outlined.Wallet,       Icons.Rounded.WalletRounded,       "caja.ver")
)

/**
 * Holds only the four tab routes, "dashboard" included whatever the permissions; the creation
 * routes "prestamo_nuevo" and "cliente_nuevo" are not in it.
 */
val RUTAS_ADMIN = DESTINOS_ADMIN.map { it.ruta }.toSet()

/**
 * `rutaActual` is compared by exact string equality with each `ruta`, so a route outside
 * `RUTAS_ADMIN` leaves every tab inactive.
 */
@Composable
fun BarraAdmin(
    rutaActual: String,
    puede: (String) -> Boolean,
    onIr: (String) -> Unit
) {
    // Filtering keeps list order, and "dashboard" has an empty key, so it always survives.
    val visibles      = DESTINOS_ADMIN.filter { it.capacidad.isEmpty() || puede(it.capacidad) }
    val nuevoPrestamo = puede("prestamos.editar")
    val nuevoCliente  = puede("clientes.editar")
    // The central button appears only if at least one creation permission holds, so the menu never
    // opens empty.
    val conCentral    = nuevoPrestamo || nuevoCliente

    // The flag is remembered across recompositions and is true exactly while the popup is in
    // composition.
    var menuNuevo by remember { mutableStateOf(false) }

    // With 4 visible tabs, mitad = 2, so two tabs sit on each side of the "+". With 3, mitad = 2,
    // giving two on the left and one on the right. With only 1, mitad is capped at 0, so the "+"
    // is drawn before that single tab.
    val mitad = minOf((visibles.size + 1) / 2, visibles.size - 1)  // número de pestañas a la izquierda del +

    FondoBarra {
        visibles.forEachIndexed { i, destino ->
            // Botón central "+" entre la mitad izquierda y derecha (si hay capacidad de crear)
            if (conCentral && i == mitad) {
                // The button only opens the menu; closing happens through the menu's own
                // callbacks. The trailing lambda hosts the popup inside the button's content.
                BotonCentralBarra(
                    icono = Icons.Rounded.Add,
                    etiqueta = "Nuevo",
                    activo = menuNuevo,
                    onClick = { menuNuevo = true },
                    modifier = Modifier.weight(1f)
                ) {
                    // Leaving composition disposes the popup together with its transition state,
                    // so each opening starts fresh and replays the entry animation.
                    if (menuNuevo) {
                        // Both callbacks set the flag to false first, so the popup is already gone
                        // when the caller navigates.
                        MenuNuevoGlass(
                            nuevoPrestamo = nuevoPrestamo,
                            nuevoCliente = nuevoCliente,
                            onCerrar = { menuNuevo = false },
                            onIr = { ruta -> menuNuevo = false; onIr(ruta) }
                        )
                    }
                }
            }

            val activo = rutaActual == destino.ruta
            // The click does nothing on the active tab, so tapping the current tab never calls
            // `onIr` for the route already shown.
            PestanaBarra(
                icono = destino.icono,
                iconoActivo = destino.iconoActivo,
                etiqueta = destino.etiqueta,
                activo = activo,
                onClick = { if (!activo) onIr(destino.ruta) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// Menú flotante (glass, capa distinta): sale por encima del "+", con scrim que cubre la app
// y se cierra al tocar fuera. Su apertura la controla la barra.
@Composable
private fun MenuNuevoGlass(
    nuevoPrestamo: Boolean,
    nuevoCliente: Boolean,
    onCerrar: () -> Unit,
    onIr: (String) -> Unit
) {
    // The state starts at false with a target of true, so `AnimatedVisibility` runs its enter
    // transition on first composition; `remember` stops recompositions from restarting it.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // A zero offset pins the popup to the window's top-left whatever the anchor is, and
    // `fillMaxSize` below makes it cover the window. The menu is then placed by its bottom
    // padding, not by the "+" button.
    Popup(
        popupPositionProvider = object : PopupPositionProvider {
            // Ignores all four arguments, so window size, direction and content size never shift
            // the popup.
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset = IntOffset.Zero
        },
        onDismissRequest = onCerrar,
        properties = PopupProperties(focusable = true)
    ) {
        // This full-window scrim catches every tap outside the menu and calls `onCerrar` with no
        // ripple; `BottomCenter` puts the menu just above the bar.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF0B1220).copy(alpha = 0.22f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onCerrar
                ),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Scaling from 0.8 around the bottom-centre origin makes the menu grow upward from its
            // bottom edge while it fades in.
            AnimatedVisibility(
                visibleState = visible,
                enter = fadeIn() + scaleIn(
                    initialScale = 0.8f,
                    transformOrigin = TransformOrigin(0.5f, 1f)
                )
            ) {
                // The 112.dp bottom padding lifts the card above the bar. `clip` comes before
                // `background`, so the gradient follows the 20.dp corners. The final 6.dp padding
                // is inside the clickable area.
                Column(
                    modifier = Modifier
                        .padding(bottom = 112.dp)
                        .width(220.dp)
                        .shadow(
                            elevation = 16.dp,
                            shape = RoundedCornerShape(20.dp),
                            ambientColor = Color(0xFF1E3A8A),
                            spotColor = Color(0xFF1E3A8A)
                        )
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.86f),
                                    Color(0xFFE8EEFF).copy(alpha = 0.74f)
                                )
                            )
                        )
                        .border(
                            1.dp,
                            Brush.verticalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.95f),
                                    Color.White.copy(alpha = 0.20f)
                                )
                            ),
                            RoundedCornerShape(20.dp)
                        )
                        // Toques dentro del menú no cierran el popup.
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {}
                        )
                        .padding(6.dp)
                ) {
                    // Each row is shown only under its own permission, and each one hands a fixed
                    // creation route to the wrapped `onIr`.
                    if (nuevoPrestamo) {
                        FilaNuevo(
                            icono = Icons.Rounded.RequestQuoteRounded,
                            titulo = "Nuevo préstamo",
                            colores = listOf(Color(0xFF3B5FD9), Color(0xFF1E3A8A)),
                            onClick = { onIr("prestamo_nuevo") }
                        )
                    }
                    // When both permissions hold, "Nuevo cliente" is listed below "Nuevo
                    // préstamo".
                    if (nuevoCliente) {
                        FilaNuevo(
                            icono = Icons.Rounded.PersonAdd,
                            titulo = "Nuevo cliente",
                            colores = listOf(Color(0xFF22C55E), Color(0xFF15803D)),
                            onClick = { onIr("cliente_nuevo") }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one menu row: a gradient circle with a white icon, then a bold title.
 */
@Composable
private fun FilaNuevo(
    icono: ImageVector,
    titulo: String,
    colores: List<Color>,
    onClick: () -> Unit
) {
    // `clip` comes before `clickable`, so the press ripple stays inside the 14.dp rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `colores` is spread across the circle by a default linear gradient, so its first colour
        // starts the blend and its last colour ends it.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(
                    Brush.linearGradient(colores),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The content description is null because the title next to the icon already names the
            // action.
            Icon(
                icono, null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            titulo,
            color = Color(0xFF0F172A),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
