/*
 * Shows a modal confirmation card: a tinted circular badge with an optional image, a centered
 * title, an optional message, a full-width confirm button and a text-style cancel button. The
 * caller owns all state. The dialog only reports choices through onConfirmar and onCancelar. Since
 * it stays on screen as long as it is composed, the caller must stop showing it in both callbacks.
 */
package com.daltedex.app.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.daltedex.app.ui.theme.crediAzul
import com.daltedex.app.ui.theme.formaCajita
import com.daltedex.app.ui.theme.formaGrande

/**
 * Dialogo de confirmacion con forma redondeada, icono 3D y mensaje opcionales.
 */
@Composable
fun DialogoConfirmar(
    titulo: String,
    textoConfirmar: String,
    textoCancelar: String,
    color: Color,
    onConfirmar: () -> Unit,
    onCancelar: () -> Unit,
    icono3d: Int? = null,
    mensaje: String? = null,
) {
    // Any dismiss request, such as a back press or a tap outside, runs onCancelar, so it acts like
    // the cancel button. Turning off usePlatformDefaultWidth removes the platform width cap,
    // letting the card span the screen minus its 28 dp side padding.
    Dialog(
        onDismissRequest = onCancelar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Modifier order matters here. The first padding is a margin outside the shadow. The
        // shadow comes before the clip so it is not cut off. The background comes after the clip
        // so the surface color fills only the rounded shape. The last 24 dp padding spaces the
        // content inside the card.
        Column(
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .fillMaxWidth()
                .shadow(
                    elevation = 20.dp,
                    shape = formaGrande,
                    ambientColor = crediAzul.copy(alpha = 0.45f),
                    spotColor = crediAzul.copy(alpha = 0.45f),
                )
                .clip(formaGrande)
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 84 dp circle is the accent color at 13% alpha, and it is drawn even when icono3d
            // is null, leaving an empty tinted disc.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center,
            ) {
                // icono3d is a drawable resource id read by painterResource. At 66 dp the image
                // leaves a 9 dp tinted ring on each side. A null contentDescription marks the
                // image as decorative.
                if (icono3d != null) {
                    Image(
                        painter = painterResource(id = icono3d),
                        contentDescription = null,
                        modifier = Modifier.size(66.dp),
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = titulo,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            // A null mensaje drops both the text and its 8 dp spacer, so the title sits right
            // above the 20 dp gap before the buttons.
            if (mensaje != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = mensaje,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            // The button is filled with the caller's color and its label is always white, so a
            // light color would leave the label hard to read.
            Button(
                onClick = onConfirmar,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = formaCajita,
                colors = ButtonDefaults.buttonColors(
                    containerColor = color,
                    contentColor = Color.White,
                ),
            ) {
                Text(text = textoConfirmar, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Cancel is a lower-emphasis text button, 48 dp tall, nearly matching the 50 dp
            // confirm button, so both touch targets stay large.
            TextButton(
                onClick = onCancelar,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                Text(
                    text = textoCancelar,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
