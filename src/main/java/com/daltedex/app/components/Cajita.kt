/*
 * Compose building blocks for card-style surfaces: a shadowed rounded base card, a gradient
 * headline card, data tiles, action buttons, alert rows and small pill labels. CajitaDato,
 * CajitaAccion and TarjetaPrincipal all delegate to CajitaSuave, passing its padding, tint,
 * elevation and click handler, so any change to its modifier chain reaches all of them. Every icon
 * slot follows one rule: a non-null drawable id replaces the vector icon and is drawn larger
 * inside the same tinted circle. Shapes, the brand color, the gradient and the enCifras text style
 * come from the theme package.
 */
package com.daltedex.app.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.app.ui.theme.crediAzul
import com.daltedex.app.ui.theme.degradadoTarjeta
import com.daltedex.app.ui.theme.enCifras
import com.daltedex.app.ui.theme.formaCajita
import com.daltedex.app.ui.theme.formaEtiqueta
import com.daltedex.app.ui.theme.formaGrande

// =================================================================
// CajitaSuave - tarjeta base: esquinas redondeadas, sombra y contenido en columna.
// =================================================================
@Composable
fun CajitaSuave(
    modifier: Modifier = Modifier,
    relleno: Int = 14,
    fondo: Color? = null,
    elevacion: Int = 6,
    onClick: (() -> Unit)? = null,
    contenido: @Composable ColumnScope.() -> Unit
) {
    // The order matters: the shadow is applied before the clip so it is drawn outside the rounded
    // shape, and the surface color is painted inside the clip. Both shadow colors are crediAzul at
    // 30% alpha.
    val base = modifier
        .shadow(
            elevation = elevacion.dp,
            shape = formaCajita,
            ambientColor = crediAzul.copy(alpha = 0.30f),
            spotColor = crediAzul.copy(alpha = 0.30f)
        )
        .clip(formaCajita)
        .background(MaterialTheme.colorScheme.surface)

    // The extra fondo is layered over the surface color, not instead of it, so a translucent tint
    // such as CajitaDato's 10% color blends with the surface. Because it comes after the clip, it
    // keeps the rounded corners.
    val decorado = if (fondo != null) base.background(fondo) else base
    // The click is added after the clip and before the padding, so the ripple stays inside the
    // rounded shape and the padded margin responds to touches as well. A null onClick leaves the
    // card non-interactive.
    val clicable = if (onClick != null) decorado.clickable(onClick = onClick) else decorado

    // The padding is the innermost modifier, so relleno (14 by default) sits inside both the
    // background and the click area.
    Column(
        modifier = clicable.padding(relleno.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = contenido
    )
}

// =================================================================
// CajitaDestacada - cajita principal con degradado.
// =================================================================
@Composable
fun CajitaDestacada(
    modifier: Modifier = Modifier,
    contenido: @Composable ColumnScope.() -> Unit
) {
    // fillMaxWidth is always applied, so this card spans its parent whatever modifier is passed.
    // Its 14dp shadow at 55% alpha is stronger than CajitaSuave's default 6dp at 30%.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 14.dp,
                shape = formaGrande,
                ambientColor = crediAzul.copy(alpha = 0.55f),
                spotColor = crediAzul.copy(alpha = 0.55f)
            )
            .clip(formaGrande)
            .background(degradadoTarjeta)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = contenido
    )
}

/**
 * Both the text and the 20% fill are white, so the pill's contrast depends entirely on the surface
 * it is placed over.
 */
@Composable
fun PastillaClara(texto: String) {
    Text(
        texto,
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.20f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

// =================================================================
// CajitaDato - cajita para mostrar un resumen con icono y valor.
// =================================================================
@Composable
fun CajitaDato(
    icono: ImageVector,
    etiqueta: String,
    valor: String,
    color: Color,
    modifier: Modifier = Modifier,
    detalle: String? = null,
    enfasis: Boolean = false,
    @DrawableRes icono3d: Int? = null,
    onClick: (() -> Unit)? = null
) {
    // enfasis switches several values together. With enfasis true, the card gets a 10% color tint,
    // elevation 10, a 40dp circle, a 36dp image or 22dp icon and a 12dp gap. Without it, the card
    // has no tint, elevation 4, a 32dp circle, a 28dp image or 17dp icon and a 10dp gap.
    CajitaSuave(
        modifier = modifier,
        fondo = if (enfasis) color.copy(alpha = 0.10f) else null,
        elevacion = if (enfasis) 10 else 4,
        onClick = onClick
    ) {
        Box(
            modifier = Modifier
                .size(if (enfasis) 40.dp else 32.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = if (enfasis) 0.20f else 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // A drawable, when present, wins over the vector icon and is not tinted. Both have a
            // null content description, so screen readers rely on the value and label texts.
            if (icono3d != null) {
                Image(
                    painter = painterResource(icono3d),
                    contentDescription = null,
                    modifier = Modifier.size(if (enfasis) 36.dp else 28.dp)
                )
            } else {
                Icon(
                    icono,
                    null,
                    modifier = Modifier.size(if (enfasis) 22.dp else 17.dp),
                    tint = color
                )
            }
        }
        Spacer(Modifier.height(if (enfasis) 12.dp else 10.dp))
        // Only the non-emphasized branch passes through enCifras, because the else applies it to
        // headlineSmall alone. The emphasized value uses plain displaySmall. maxLines = 1 keeps
        // long values on a single line.
        Text(
            valor,
            color = color,
            maxLines = 1,
            style = if (enfasis) MaterialTheme.typography.displaySmall
                else MaterialTheme.typography.headlineSmall.enCifras()
        )
        Text(
            etiqueta,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
        // The third line is composed only when detalle is non-null.
        if (detalle != null) {
            Text(
                detalle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// =================================================================
// FichaDato - resumen en columna: icono arriba y valor abajo.
// =================================================================
@Composable
fun FichaDato(
    icono: ImageVector,
    etiqueta: String,
    valor: String,
    color: Color,
    modifier: Modifier = Modifier,
    enfasis: Boolean = false,
    @DrawableRes icono3d: Int? = null,
    onClick: (() -> Unit)? = null
) {
    // Unlike the cajitas, this tile has no shadow and no background of its own. The clip comes
    // before the click so the ripple is rounded, and the small padding sits inside the touch area.
    Column(
        modifier = modifier
            .clip(formaCajita)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 2.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // The branches are checked in order. With a drawable, the fill stays
                        // translucent at 24% or 13%. Only an emphasized vector icon gets a solid
                        // fill, which is why its tint turns white.
                        icono3d != null -> color.copy(alpha = if (enfasis) 0.24f else 0.13f)
                        enfasis -> color
                        else -> color.copy(alpha = 0.13f)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            if (icono3d != null) {
                Image(
                    painter = painterResource(icono3d),
                    contentDescription = null,
                    modifier = Modifier.size(44.dp)
                )
            } else {
                Icon(
                    icono,
                    null,
                    modifier = Modifier.size(26.dp),
                    tint = if (enfasis) Color.White else color
                )
            }
        }
        Spacer(Modifier.height(9.dp))
        // The value is centered and limited to one line, so wide values are cut off rather than
        // wrapped.
        Text(
            valor,
            color = color,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium.enCifras()
        )
        // Setting minLines and maxLines both to 2 with a fixed 13sp line height gives every label
        // exactly the same height. Tiles placed side by side therefore align even when one label
        // fits on one line.
        Text(
            etiqueta,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
            minLines = 2,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// =================================================================
// CajitaAccion - boton tipo cajita con icono y texto.
// =================================================================
@Composable
fun CajitaAccion(
    icono: ImageVector,
    texto: String,
    color: Color,
    modifier: Modifier = Modifier,
    @DrawableRes icono3d: Int? = null,
    onClick: () -> Unit
) {
    // onClick is required here, so this card is always clickable. It keeps the default elevation
    // of 6 and uses a tighter padding of 12.
    CajitaSuave(
        modifier = modifier,
        relleno = 12,
        fondo = null,
        onClick = onClick
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                if (icono3d != null) {
                    Image(
                        painter = painterResource(icono3d),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp)
                    )
                } else {
                    Icon(icono, null, modifier = Modifier.size(18.dp), tint = color)
                }
            }
            // Inside a Row, the 10dp size acts as the horizontal gap between the icon circle and
            // the text.
            Spacer(Modifier.size(10.dp))
            // No color is given, so the text takes the ambient content color, and it may wrap to
            // two lines.
            Text(texto, maxLines = 2, style = MaterialTheme.typography.labelLarge)
        }
    }
}

// =================================================================
// CajitaAviso - cajita pensada para mostrar avisos o alertas.
// =================================================================
@Composable
fun CajitaAviso(
    icono: ImageVector,
    titulo: String,
    detalle: String,
    color: Color,
    modifier: Modifier = Modifier,
    @DrawableRes icono3d: Int? = null,
    onClick: (() -> Unit)? = null
) {
    // Alert rows have no shadow. The 12% tint is painted inside the clip, and the click comes
    // before the padding so the whole tinted area responds to touches. fillMaxWidth is always
    // applied.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(formaCajita)
            .background(color.copy(alpha = 0.12f))
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle uses a stronger tint (18%) than the row (12%), so it stays visible against
        // the tinted background.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center
        ) {
            if (icono3d != null) {
                Image(
                    painter = painterResource(icono3d),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp)
                )
            } else {
                Icon(icono, null, modifier = Modifier.size(17.dp), tint = color)
            }
        }
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(
                titulo,
                color = color,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
            // The detail has no line limit, so long text makes the row taller and the icon stays
            // vertically centered beside it.
            Text(detalle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// =================================================================
// EtiquetaEstado - etiqueta pequena de color para estados.
// =================================================================
@Composable
fun EtiquetaEstado(texto: String, color: Color, modifier: Modifier = Modifier) {
    // The background is solid, unlike the translucent tints elsewhere, so white bold text is
    // always used. maxLines = 1 keeps the label compact.
    Text(
        texto,
        modifier = modifier
            .clip(formaEtiqueta)
            .background(color)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * fillMaxWidth and the top padding are applied before CajitaSuave adds its shadow. The 8dp
 * therefore acts as a margin above the card rather than space inside it. The explicit null fondo
 * and onClick match the defaults, so this card is never tinted or clickable, and it uses a content
 * padding of 20.
 */
@Composable
fun TarjetaPrincipal(
    modifier: Modifier = Modifier,
    contenido: @Composable ColumnScope.() -> Unit
) {
    CajitaSuave(
        modifier = modifier.fillMaxWidth().padding(top = 8.dp),
        relleno = 20,
        fondo = null,
        onClick = null,
        contenido = contenido
    )
}
