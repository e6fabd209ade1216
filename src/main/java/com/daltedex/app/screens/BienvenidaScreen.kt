/*
 * Shows a timed welcome screen before moving the user on. It reads the destination and the user's
 * name, company and role once from SplashViewModel, then picks a picture, accent colour and
 * caption for that destination. A single float, lanzada, flips from 0 to 1 when the screen enters
 * composition and drives two animations: a linear progress bar and a faster fade-and-grow of the
 * picture. After ESPERA milliseconds the same destination string is handed to onListo, so the bar
 * fills over about the same time the screen waits.
 */
package com.daltedex.app.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.R
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.ui.theme.FormaOnda
import com.daltedex.app.ui.theme.crediMorado
import com.daltedex.app.ui.theme.degradadoMarca
import com.daltedex.app.viewmodel.SplashViewModel
import kotlinx.coroutines.delay

/**
 * Holds the drawable resource id, the accent colour used for both the halo and the progress bar,
 * and the caption under the bar. recibimientoDe builds it, and any destination other than "ruta"
 * or "superadmin" gets the office variant.
 */
private data class Recibimiento(
    val dibujo: Int,
    val tono: Color,
    val queViene: String,
)

/** Destino de salida → a qué se nos lleva y con qué cara se nos recibe. */
private fun recibimientoDe(destino: String): Recibimiento = when (destino) {
    "ruta" -> Recibimiento(R.drawable.ic3d_ruta, ChartPalette.ACTIVO, "Preparando tu ruta de hoy")
    "superadmin" -> Recibimiento(R.drawable.ic3d_usuarios, crediMorado, "Preparando el panel")
    else -> Recibimiento(R.drawable.ic3d_oficina, ChartPalette.PAGADO, "Preparando tu panel")
}

/**
 * Length in milliseconds of both the bar's tween and the wait before onListo. Keeping one constant
 * for both makes the bar reach full at roughly the moment the screen leaves.
 */
private const val ESPERA = 1200L

/**
 * BIENVENIDA — la experiencia "te estamos entrando":
 *  · cabecera en degradado corporativo sobre una forma de onda con el logo
 *    de la marca flotando;
 *  · saludo personalizado con tu empresa y tu cargo;
 *  · un render 3D del módulo al que se te lleva, en un halo de su color;
 *  · barra de carga que avanza sola y, al terminar la espera, entrega el destino.
 */
@Composable
fun BienvenidaScreen(onListo: (String) -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recompositions
    // reuse the same SplashViewModel.
    val vm: SplashViewModel = viewModel()
    // Computed once and remembered, so the picture shown and the value passed to onListo always
    // come from the same call.
    val destino = remember { vm.destinoInicial() }
    // A blank display name falls back to the username.
    val nombre = remember { vm.nombre.ifBlank { vm.usuario } }
    val empresa = remember { vm.empresa }
    val rolNombre = remember { vm.rolNombre }
    // Derived from the remembered destino, so it is also fixed for the life of the screen.
    val rec = remember { recibimientoDe(destino) }

    // Avance sintético de la barra + entrada suave del render.
    var lanzada by remember { mutableFloatStateOf(0f) }
    // Runs linearly from 0 to 1 over ESPERA. For example, 600 ms after launch it is 0.5, and the
    // bar is half full.
    val avance by animateFloatAsState(
        targetValue = lanzada,
        animationSpec = tween(durationMillis = ESPERA.toInt(), easing = LinearEasing),
        label = "avance",
    )
    // Same target as avance but with a 500 ms eased curve, so the picture finishes appearing well
    // before the bar does.
    val entrada by animateFloatAsState(
        targetValue = lanzada,
        animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing),
        label = "entrada",
    )

    // Keyed on Unit, so it runs once on entering composition and is not restarted by
    // recomposition. If the screen leaves composition early, the coroutine is cancelled and
    // onListo is not called.
    LaunchedEffect(Unit) {
        // Flipping the target starts both animations in the same frame.
        lanzada = 1f
        delay(ESPERA)
        onListo(destino)
    }

    // The middle Box takes weight(1f), so it absorbs the leftover height and pushes the bar
    // section to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // ── Cabecera de marca: degradado + onda + logo ─────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .clip(FormaOnda())
                .background(degradadoMarca),
            contentAlignment = Alignment.Center,
        ) {
            // statusBarsPadding keeps the white circle clear of the status bar. The bottom padding
            // lifts it inside the centred header so it sits above the wave's lower edge.
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(bottom = 34.dp)
                    .size(116.dp)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_daltedex),
                    contentDescription = "DalteDex",
                    modifier = Modifier.size(88.dp),
                )
            }
        }

        Spacer(Modifier.height(30.dp))

        // ── Saludo: tu nombre, tu empresa, tu cargo ────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
        ) {
            Text(
                "Hola,",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Uses the fallback from above, so this line shows the username when no display name
            // is set.
            Text(
                nombre,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(10.dp))
            Text(empresa, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                rolNombre,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // ── El módulo de destino, representado en 3D ───────────────────────
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The halo is a radial gradient of the destination colour, fading from 18% opacity to
            // transparent.
            Box(
                modifier = Modifier
                    .size(250.dp)
                    .graphicsLayer {
                        alpha = entrada
                        // Scale runs from 0.92 at entrada 0 up to 1.0 at entrada 1. For example,
                        // midway at 0.5 it is 0.92 + 0.04 = 0.96. Reading entrada inside the
                        // graphicsLayer block means these changes only update the layer.
                        scaleX = 0.92f + 0.08f * entrada
                        scaleY = 0.92f + 0.08f * entrada
                    }
                    .background(
                        Brush.radialGradient(
                            listOf(rec.tono.copy(alpha = 0.18f), rec.tono.copy(alpha = 0f)),
                        ),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Has no accessibility description; the caption under the bar names where the user
                // is going.
                Image(
                    painter = painterResource(rec.dibujo),
                    contentDescription = null,
                    modifier = Modifier.size(156.dp),
                )
            }
        }

        // ── Barra de carga + a qué se nos lleva ────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp)
                .padding(bottom = 40.dp),
        ) {
            // The lambda form of progress reads avance when drawing, so the bar follows the
            // animation each frame.
            LinearProgressIndicator(
                progress = { avance },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp)),
                color = rec.tono,
                trackColor = rec.tono.copy(alpha = 0.16f),
            )
            Spacer(Modifier.height(10.dp))
            // Caption chosen by recibimientoDe, matching the destination that onListo will
            // receive.
            Text(
                rec.queViene,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
