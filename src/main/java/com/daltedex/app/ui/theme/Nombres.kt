/*
 * The brand's colours, gradients and shapes under the lower-case names that the screens call;
 * each reads its capitalised name in Color.kt, Marca.kt or Efectos.kt (a getter, so that the files
 * that use each other while they initialise never see a value not yet set).
 */
package com.daltedex.app.ui.theme


// Los mismos colores con el nombre en minúscula, como los llaman las pantallas.
val crediAzul get() = CrediAzul
val crediVerde get() = CrediVerde
val crediAzulVivo get() = CrediAzulVivo
val crediAzulClaro get() = CrediAzulClaro
val crediVerdeClaro get() = CrediVerdeClaro
val crediAmbar get() = CrediAmbar
val crediRojo get() = CrediRojo
val crediCian get() = CrediCian
val crediGrisInactivo get() = CrediGrisInactivo
val crediMorado get() = CrediMorado
val crediTinta get() = CrediTinta
val crediGrisTexto get() = CrediGrisTexto
val crediGrisSuave get() = CrediGrisSuave
val crediFondo get() = CrediFondo
val crediSuperficie get() = CrediSuperficie
val crediBorde get() = CrediBorde
val crediSeleccion get() = CrediSeleccion
val crediFondoOscuro get() = CrediFondoOscuro
val crediSuperficieOscura get() = CrediSuperficieOscura


// Los mismos valores con el nombre en minúscula, como los llaman las pantallas.
val degradadoMarca get() = DegradadoMarca
val degradadoTarjeta get() = DegradadoTarjeta
val formaGrande get() = FormaGrande
val formaCajita get() = FormaCajita
val formaEtiqueta get() = FormaEtiqueta
val colorCabecera get() = ColorCabecera

val degradadoVerde get() = DegradadoVerde
