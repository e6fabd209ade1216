/*
 * Supplies Compose modifiers for a header background with glow and grid, a soft card shadow, a
 * press-to-shrink scale and an entry fade-and-rise. The two animated modifiers first call
 * animacionesApagadas. If the system animator duration scale is zero, they return the receiver
 * unchanged, so content shows in its final state. The drawing modifiers paint in drawBehind, under
 * the node's own content, and recompute from the current size on every draw.
 */
package com.daltedex.app.ui.theme

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val DegradadoVerde = Brush.verticalGradient(listOf(CrediVerde, CrediVerde))

// Accesibilidad: ¿el sistema pidió reducir animaciones? (escala de animador = 0)
// En ese caso mostramos los estados finales directamente, sin movimiento.
@Composable
fun animacionesApagadas(): Boolean {
    val ctx = LocalContext.current
    // remember has no key, so the setting is read once per place in the composition; a change made
    // in system settings while this stays composed is not seen here.
    return remember {
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/**
 * Marca "Rejilla precisa": parte del azul de la cabecera y le superpone una rejilla
 * azul clara muy fina (líneas casi invisibles) y un brillo radial azul en la esquina
 * superior derecha.
 *
 * La rejilla se dibuja con alfa muy bajo (~2 % a la izquierda, ~9 % hacia la derecha).
 */
fun Modifier.rejillaMarca(base: Color = colorCabecera): Modifier = drawBehind {
    // 1) Fondo azul sólido
    drawRect(color = base)
    // 2) Brillo azul cálido en la esquina superior DERECHA (deja la izquierda para el asa)
    val brillo = listOf(CrediAzulVivo.copy(alpha = 0.55f), Color.Transparent)
    // The glow is centred 92 % across and 5 % down with a radius of 70 % of the width, so on a
    // 1000 px header it reaches left to x = 220 before fading to transparent.
    drawRect(
        brush = Brush.radialGradient(
            colors = brillo,
            center = Offset(size.width * 0.92f, size.height * 0.05f),
            radius = size.width * 0.7f
        )
    )
    // 3) Rejilla fina, cada ~28dp, opacidad creciente de izquierda a derecha
    val paso = 28.dp.toPx()
    val rejillaBlanca = Color(0xFF8CB4FF) // azul claro (casi invisible con alfa bajo)
    // Líneas verticales con opacidad creciente hacia la derecha
    var x = 0f
    // Lines start at x = 0 and step by paso while inside the width: 300 px wide with paso 56 px
    // gives lines at 0, 56, …, 280, six in all, with none on the right edge.
    while (x < size.width) {
        val t = x / size.width            // 0 a la izquierda, 1 a la derecha
        // Alpha grows linearly with position, so a line halfway across gets 0.02 + 0.07 × 0.5 =
        // 0.055.
        val a = 0.02f + 0.07f * t         // ~2 % cerca del asa -> ~9 % hacia la derecha
        drawLine(color = rejillaBlanca.copy(alpha = a),
            start = Offset(x, 0f), end = Offset(x, size.height), strokeWidth = 1f)
        x += paso
    }
    // Líneas horizontales, de izquierda clara a derecha más marcada
    var y = 0f
    while (y < size.height) {
        // With default bounds, the gradient spans the whole draw width, so each horizontal line
        // fades from 2 % to 9 % alpha, matching the vertical lines' ramp.
        val brush = Brush.horizontalGradient(
            listOf(rejillaBlanca.copy(alpha = 0.02f), rejillaBlanca.copy(alpha = 0.09f))
        )
        drawLine(brush = brush, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
        y += paso
    }
}

// Micro-interacción: al presionar una tarjeta/botón se "hunde" un 2% con un muelle suave.
// Respeta "reducir animaciones" (no toca el gesto ni el clic).
fun Modifier.alPresionar(interaccion: MutableInteractionSource): Modifier = composed {
    // Only the press state is read, so interaccion must be the same source given to the clickable
    // for presses to register here.
    if (animacionesApagadas()) return@composed this
    val presionado by interaccion.collectIsPressedAsState()
    val escala by animateFloatAsState(
        targetValue = if (presionado) 0.98f else 1f,
        animationSpec = spring(
            stiffness = 900f
        ),
        label = "presion"
    )
    // graphicsLayer scales around the layer centre, so layout size and neighbours stay put while
    // the content shrinks 2 %.
    graphicsLayer { scaleX = escala; scaleY = escala }
}

// Micro-interacción: al aparecer, el contenido hace un fundido + subida suave (~260ms).
fun Modifier.aparecer(): Modifier = composed {
    if (animacionesApagadas()) return@composed this
    // LaunchedEffect(Unit) runs once on first composition, so the entry plays once and not on
    // later recompositions.
    val avance = remember { Animatable(0f) }
    LaunchedEffect(Unit) { avance.animateTo(1f, tween(durationMillis = 260)) }
    graphicsLayer {
        alpha = avance.value
        // At avance 0.5 the content sits 5 dp below its place at half opacity.
        translationY = (1f - avance.value) * 10.dp.toPx()
    }
}

// Sombra suave y ligera (dos capas muy tenues de azul oscuro, no negro) bajo una tarjeta redondeada.
fun Modifier.sombraSuave(radio: Dp, color: Color = Color(0xFF0F2B59)): Modifier = drawBehind {
    val r = CornerRadius(radio.toPx())
    // The two card-sized layers are shifted 2.5 dp and 1 dp down. The first 1 dp below the edge
    // gets both layers (about 7 % alpha), and the next 1.5 dp gets only the 3 % layer.
    drawRoundRect(color = color.copy(alpha = 0.03f), topLeft = Offset(0f, 2.5.dp.toPx()), size = size, cornerRadius = r)
    drawRoundRect(color = color.copy(alpha = 0.04f), topLeft = Offset(0f, 1.dp.toPx()), size = size, cornerRadius = r)
}
