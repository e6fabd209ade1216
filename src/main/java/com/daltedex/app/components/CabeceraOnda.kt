/*
 * Draws the shared header for inner screens as a full-width Box whose brand gradient is clipped to
 * FormaOnda, holding a Column with a title row and an optional extra block. Each nullable argument
 * removes its element, and any spacer that goes with it, when null. The component keeps no state
 * and only forwards onBack to the button's click.
 */
package com.daltedex.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.daltedex.app.ui.theme.FormaOnda
import com.daltedex.app.ui.theme.degradadoMarca

/**
 * Cabecera estándar de las pantallas internas: el degradado de marca
 * recortado con forma de onda.
 *
 * Si se pasa [onBack], se muestra un botón de "volver" con flecha.
 * [derecha] es un composable opcional a la derecha del título.
 * [contenido] permite añadir debajo del título un bloque propio, que
 * conserva el mismo fondo que el resto de la cabecera.
 */
@Composable
fun CabeceraMarca(
    titulo: String,
    subtitulo: String? = null,
    onBack: (() -> Unit)? = null,
    descripcionBack: String = "Volver",
    derecha: (@Composable () -> Unit)? = null,
    contenido: (@Composable () -> Unit)? = null
) {
    // Used as the Column's bottom padding, so the gradient always runs 42dp below the last text or
    // extra block. Changing it changes how much of the clipped shape lies beneath the content.
    val alturaOnda = 42.dp

    // clip comes before background so the gradient is painted only inside the wave shape. With the
    // order reversed, the full rectangle would be filled.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(FormaOnda())
            .background(degradadoMarca),
        contentAlignment = Alignment.TopStart
    ) {
        // Status-bar padding sits on the inner Column, not the Box, so the gradient still draws
        // behind the status bar while the text starts below it.
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = alturaOnda)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.18f))
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = descripcionBack,
                            modifier = Modifier.size(19.dp),
                            tint = Color.White
                        )
                    }
                    // The gap exists only alongside the back button. Without one, the title starts
                    // at the 8dp start padding.
                    Spacer(Modifier.size(10.dp))
                }
                // weight(1f) gives the title column whatever width is left after the back button
                // and derecha are measured, which pushes derecha to the right edge. Because
                // maxLines is 1, a long title is cut short instead of displacing it.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = titulo,
                        color = Color.White,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge
                    )
                    if (subtitulo != null) {
                        Text(
                            text = subtitulo,
                            color = Color.White.copy(alpha = 0.85f),
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                derecha?.invoke()
            }

            // The 10dp gap is added only when contenido is present.
            if (contenido != null) {
                Spacer(Modifier.height(10.dp))
                contenido()
            }
        }
    }
}
