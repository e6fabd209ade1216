/*
 * Provides the client map's contact actions and its avatar. Three private helpers pass a client's
 * phone or coordinates to UbicacionHelper and do nothing when that data is missing. AvatarMapa
 * draws a circular avatar, either the client's photo or a colored placeholder.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.UbicacionHelper
import com.daltedex.app.models.ClienteCartera
import com.daltedex.app.network.RetrofitClient

// Llamar al cliente. Sólo si tiene teléfono cargado.
private fun llamarCliente(telefono: String?, contexto: android.content.Context) {
    if (telefono != null) UbicacionHelper.llamar(contexto, telefono)
}

// Abrir chat de WhatsApp con el cliente. Sólo si tiene teléfono cargado.
private fun whatsappCliente(telefono: String?, contexto: android.content.Context) {
    if (telefono != null) UbicacionHelper.whatsapp(contexto, telefono)
}

// Cómo llegar. Sólo si el cliente tiene coordenadas cargadas.
private fun comoLlegarCliente(cliente: ClienteCartera, contexto: android.content.Context) {
    val punto = cliente.punto
    if (punto != null) {
        // The pair's first and second components are passed in that order, along with the client's
        // name.
        UbicacionHelper.comoLlegar(contexto, punto.first, punto.second, cliente.nombre)
    }
}

@Composable
private fun AvatarMapa(cliente: ClienteCartera) {
    // Both branches share this modifier, so the photo and the placeholder get the same 42 dp size
    // and circular clip.
    val mod = Modifier
        .size(42.dp)
        .clip(CircleShape)
    // Null, empty and whitespace-only values all fall back to the placeholder, so no image request
    // is made for them.
    if (cliente.foto.isNullOrBlank()) {
        Box(
            mod.background(ChartPalette.ACTIVO),
            contentAlignment = Alignment.Center
        ) {
            // An initial of "?" shows the person icon instead of the letter.
            if (cliente.inicial == "?") {
                Icon(Icons.Rounded.Person, null, Modifier.size(20.dp), tint = Color.White)
            } else {
                Text(
                    cliente.inicial,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
    } else {
        // The photo value is known to be non-blank here and is turned into a full URL. Crop fills
        // the clipped circle without distortion.
        AsyncImage(
            model = RetrofitClient.urlDeArchivo(cliente.foto),
            contentDescription = cliente.nombre,
            contentScale = ContentScale.Crop,
            modifier = mod
        )
    }
}
