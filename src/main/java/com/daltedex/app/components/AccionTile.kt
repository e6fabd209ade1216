/*
 * Draws a compact, clickable action tile as a rounded column filled with one solid colour. It
 * shows an optional icon above its label, or, when a logo resource is given, the logo in a white
 * circle beside the label. When disabled, the fill turns a fixed grey and clicks are ignored,
 * while icon and text stay white either way. The label is always kept to a single unwrapped line.
 */
package com.daltedex.app.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tile relleno con color sólido (gris si está deshabilitado). Con [icono]
 *  lo muestra sobre el rótulo; con [logo] lo muestra en un círculo blanco
 *  junto al nombre. */
@Composable
fun AccionTile(
    texto: String,
    color: Color,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    habilitado: Boolean = true,
    logo: Int? = null,
    onClick: () -> Unit,
) {
    // While disabled, the caller's colour is not used at all, so every disabled tile shows the
    // same grey whatever colour is passed.
    val fondo = if (habilitado) color else Color(0xFFB8BEC8)
    // Íconos y texto siempre en blanco.
    val tono = Color.White
    // Modifier order matters: clipping before background and clickable keeps both the fill and the
    // touch ripple inside the rounded corners, and padding last places the spacing inside the
    // clickable area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(fondo)
            .clickable(enabled = habilitado, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icon and logo are checked independently, so passing both shows the icon stacked above
        // the logo row.
        if (icono != null) {
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tono,
            )
            Spacer(Modifier.height(4.dp))
        }
        if (logo != null) {
            // Logo en un círculo blanco + nombre blanco en negrita.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // An 18 dp circle around a 14 dp image leaves a 2 dp white ring on every side of
                // the logo.
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(logo),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                    )
                }
                Spacer(Modifier.size(4.dp))
                // No textAlign here: the column centres the whole row, and the label simply
                // follows the logo from the left.
                Text(
                    text = texto,
                    style = MaterialTheme.typography.labelSmall,
                    color = tono,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        } else {
            // softWrap false with maxLines 1 keeps the label on one line, so a label wider than
            // the tile is cut off instead of wrapping onto a second line.
            Text(
                text = texto,
                style = MaterialTheme.typography.labelSmall,
                color = tono,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
