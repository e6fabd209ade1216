/*
 * Renders a bottom navigation bar from a fixed list of destinations. BarraCobrador filters that
 * list by permission, works out which entry matches the current route and builds each click
 * handler. It then places each entry inside FondoBarra, as a standard tab (PestanaBarra) or as a
 * raised circular button (BotonCentralBarra). The two item composables hold no selection state:
 * they only animate their look from the activo flag they receive and call the onClick they are
 * given. RUTAS_COBRADOR exposes the same route strings as a set, so callers can check whether a
 * route belongs to this bar.
 */
package com.daltedex.app.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.GridView as RoundedGridView
import androidx.compose.material.icons.rounded.Group as RoundedGroup
import androidx.compose.material.icons.rounded.LocationOn as RoundedLocationOn
import androidx.compose.material.icons.rounded.RequestQuote as RoundedRequestQuote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.app.ui.theme.CrediVerde

/**
 * List order is the left-to-right tab order. Only the simulador entry is central, and it passes
 * the same rounded icon for both states.
 */
private val DESTINOS = listOf(
    Destino("ruta", "Ruta", Icons.Outlined.LocationOn, Icons.Rounded.RoundedLocationOn),
    Destino("mis_clientes", "Clientes", Icons.Outlined.Group, Icons.Rounded.RoundedGroup),
    Destino("simulador", "Simular", Icons.Rounded.Calculate, Icons.Rounded.Calculate, central = true),
    Destino("solicitudes", "Créditos", Icons.Outlined.RequestQuote, Icons.Rounded.RoundedRequestQuote, "solicitudes.crear"),
    Destino("perfil", "Más", Icons.Outlined.GridView, Icons.Rounded.RoundedGridView)
)

/**
 * Built from the same list, so adding a destination updates this set too. Routes filtered out by
 * puede still belong to it.
 */
val RUTAS_COBRADOR = DESTINOS.map { it.ruta }.toSet()

/**
 * Fill for the central circle: a diagonal gradient from a lighter green through CrediVerde to a
 * darker green.
 */
private val VerdeCentral = Brush.linearGradient(listOf(Color(0xFF22C55E), CrediVerde, Color(0xFF0F7A37)))

/**
 * Maps selected and unselected states onto the same theme colors that PestanaBarra animates
 * between: primary on a primaryContainer indicator versus onSurfaceVariant.
 */
@Composable
fun coloresPestana(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = MaterialTheme.colorScheme.primary,
    selectedTextColor = MaterialTheme.colorScheme.primary,
    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
)

@Composable
fun BarraCobrador(
    rutaActual: String,
    puede: (String) -> Boolean = { true },
    onIr: (String) -> Unit
) {
    // A null permiso always shows the entry, and the default puede accepts everything. If puede
    // rejects "solicitudes.crear", four items remain and each weight(1f) slot grows from a fifth
    // to a quarter of the width.
    val visibles = DESTINOS.filter { it.permiso == null || puede(it.permiso) }
    FondoBarra {
        for (destino in visibles) {
            // This is an exact string match, so a route that extends a destination string with
            // extra segments makes no item active.
            val activo = rutaActual == destino.ruta
            // Keyed on activo, onIr and destino, so the lambda is recreated only when one of these
            // changes. Tapping the item that is already active does nothing, which avoids
            // navigating to the current route again.
            val onClick = remember(activo, onIr, destino) {
                { if (!activo) onIr(destino.ruta) }
            }
            // The central button always shows iconoActivo, because it has no separate outlined
            // icon.
            if (destino.central) {
                BotonCentralBarra(
                    icono = destino.iconoActivo,
                    etiqueta = destino.etiqueta,
                    activo = activo,
                    onClick = onClick,
                    modifier = Modifier.weight(1f)
                )
            } else {
                PestanaBarra(
                    icono = destino.icono,
                    iconoActivo = destino.iconoActivo,
                    etiqueta = destino.etiqueta,
                    activo = activo,
                    onClick = onClick,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
fun FondoBarra(contenido: @Composable RowScope.() -> Unit) {
    // Bottom system-bar inset, added both to the height and as bottom padding. For example, a 24dp
    // inset gives a 92dp row whose items still get 68dp above the inset.
    val inferior = NavigationBarDefaults.windowInsets.asPaddingValues()
        .calculateBottomPadding()
    // clip = false, together with the absence of any clip on the Row, lets the central circle,
    // offset 24dp upward, draw above the rounded top edge. The shadow comes before the background
    // so it is drawn around the shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                clip = false
            )
            .background(
                MaterialTheme.colorScheme.surface,
                RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
            )
            .height(68.dp + inferior)
            .padding(start = 6.dp, end = 6.dp, bottom = inferior),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
        content = contenido
    )
}

@Composable
fun PestanaBarra(
    icono: ImageVector,
    iconoActivo: ImageVector,
    etiqueta: String,
    activo: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val acento = MaterialTheme.colorScheme.primary
    val neutro = MaterialTheme.colorScheme.onSurfaceVariant
    // The three animations share activo as their target. The pill fades to primaryContainer, the
    // ink fades from onSurfaceVariant to primary, and the width grows from 40 to 56.
    val fondo by animateColorAsState(
        targetValue = if (activo) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
        label = "fondoPestana"
    )
    val tinta by animateColorAsState(
        targetValue = if (activo) acento else neutro,
        label = "tintaPestana"
    )
    val ancho by animateFloatAsState(
        targetValue = if (activo) 56f else 40f,
        label = "anchoPestana"
    )
    // Clipping before clickable keeps the ripple inside the 16dp rounded shape. Role.Tab plus the
    // selected flag let accessibility services announce the tab and its state.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { selected = activo },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The pill keeps a fixed 30dp height while its width animates, so only the horizontal size
        // of the indicator changes.
        Box(
            modifier = Modifier
                .width(ancho.dp)
                .height(30.dp)
                .clip(RoundedCornerShape(50))
                .background(fondo),
            contentAlignment = Alignment.Center
        ) {
            // The visible label below names the tab, so the icon has no description of its own.
            Icon(
                imageVector = if (activo) iconoActivo else icono,
                contentDescription = null,
                modifier = Modifier.size(23.dp),
                tint = tinta
            )
        }
        Spacer(Modifier.height(3.dp))
        // Bold versus medium weight switches at once, while the color fades through tinta.
        Text(
            text = etiqueta,
            color = tinta,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.5.sp, letterSpacing = 0.sp),
            fontWeight = if (activo) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

@Composable
fun BotonCentralBarra(
    icono: ImageVector,
    etiqueta: String,
    activo: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    extra: @Composable () -> Unit = {}
) {
    // A private interaction source with indication = null removes the ripple from the central
    // button; presses are still tracked.
    val presion = remember { MutableInteractionSource() }
    // The active button grows to 1.06 times its size, animated.
    val escala by animateFloatAsState(targetValue = if (activo) 1.06f else 1f, label = "escalaCentral")
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clickable(
                interactionSource = presion,
                indication = null,
                role = Role.Tab,
                onClick = onClick
            )
            .semantics { selected = activo },
        contentAlignment = Alignment.TopStart
    ) {
        // The circle is anchored to the top center and moved up by 24dp so it rises out of the
        // bar. requiredSize keeps it at 60dp even when the weighted slot is narrower. The
        // surface-colored 4dp border draws a ring that separates it from the bar background.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-24).dp)
                .scale(escala)
                .requiredSize(60.dp)
                .shadow(10.dp, CircleShape, ambientColor = CrediVerde, spotColor = CrediVerde)
                .background(VerdeCentral, CircleShape)
                .border(4.dp, MaterialTheme.colorScheme.surface, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.White
            )
        }
        // The label is pinned to the bottom with 10dp padding, below the raised circle. When
        // active it uses CrediVerde instead of the theme primary.
        Text(
            text = etiqueta,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
            color = if (activo) CrediVerde else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.5.sp, letterSpacing = 0.sp),
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // Drawn last, so it sits above the circle and label at TopStart unless it aligns itself.
        // It is empty by default.
        extra()
    }
}
