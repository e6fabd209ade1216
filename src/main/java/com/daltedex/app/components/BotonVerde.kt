/*
 * Renders the primary action button as a Material3 Button with a transparent container, so a fill
 * painted by its modifier shows through. When enabled, the button gets a green-tinted shadow and
 * the green gradient. When disabled, the shadow is dropped, a flat gray is drawn instead, and the
 * white content is slightly faded. One shape is passed to the shadow, the background and the
 * Button, so the shadow outline, the fill and the ripple clip all match.
 */
package com.daltedex.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import com.daltedex.app.ui.theme.crediVerde
import com.daltedex.app.ui.theme.degradadoVerde
import com.daltedex.app.ui.theme.formaCajita

/** Botón principal con el degradado verde DalteDex y esquinas cajita.
 *  Deshabilitado se muestra en gris. */
@Composable
fun BotonVerde(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = formaCajita,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interaccion: MutableInteractionSource? = null,
    contenido: @Composable RowScope.() -> Unit,
) {
    // Both container colors stay transparent because the visible fill comes from the background
    // modifier, and an opaque container would cover it. A null interaccion leaves the Button to
    // create its own interaction source.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .then(
                if (enabled) {
                    // The shadow comes before the background in the chain, so it is drawn beneath
                    // the gradient fill, tinted with crediVerde for both ambient and spot light.
                    Modifier.shadow(
                        elevation = 6.dp,
                        shape = shape,
                        ambientColor = crediVerde,
                        spotColor = crediVerde,
                    )
                } else {
                    // An empty Modifier adds nothing, so a disabled button has no elevation
                    // shadow.
                    Modifier
                },
            )
            .background(
                brush = if (enabled) degradadoVerde else SolidColor(Color(0xFF9AA6B8)),
                shape = shape,
            ),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color.White.copy(alpha = 0.85f),
        ),
        contentPadding = contentPadding,
        interactionSource = interaccion,
        content = contenido,
    )
}
