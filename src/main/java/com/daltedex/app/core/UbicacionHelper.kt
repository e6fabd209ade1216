/*
 * Reads the device's position through LocationManager (a fresh fix with a time limit, else the
 * newest last known one), checks the location permission, and opens the phone's dialer, a
 * WhatsApp chat or a maps app with directions to a point.
 */
package com.daltedex.app.core

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.coroutines.resume

/**
 * Ubicación del teléfono y acciones de contacto con el cliente:
 * llamar, escribir por WhatsApp y cómo llegar a su casa.
 */
object UbicacionHelper {

    // Tiempo máximo para esperar una lectura nueva del GPS o de la red.
    private const val ESPERA_MS = 15_000L

    /** True si hay permiso de ubicación, precisa o aproximada. */
    fun tienePermiso(context: Context): Boolean =
        concedido(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            concedido(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * La posición actual del teléfono, o null si no hay permiso, el GPS está
     * apagado o no llegó ninguna lectura.
     */
    suspend fun obtener(context: Context): Location? {
        if (!tienePermiso(context)) return null
        val gestor = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            // Primero una lectura nueva: la casa se marca estando parado en la puerta.
            val proveedor = proveedorActivo(context, gestor)
            val nueva = proveedor?.let { lecturaNueva(context, gestor, it) }
            nueva ?: ultimaConocida(gestor)
        } catch (e: SecurityException) {
            null
        }
    }

    /** Abre el marcador del teléfono con el número ya escrito. */
    fun llamar(context: Context, telefono: String) {
        lanzar(context, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", telefono.trim(), null)))
    }

    /** Abre el chat de WhatsApp con ese número (wa.me), con [mensaje] ya escrito; false si no se pudo. */
    fun whatsapp(context: Context, telefono: String, mensaje: String? = null): Boolean {
        var numero = telefono.filter { it.isDigit() }
        // Un celular local (9 dígitos) va sin código de país: se le antepone el de Perú.
        if (numero.length == 9) numero = "51$numero"
        val texto = mensaje?.let { "?text=" + Uri.encode(it) }.orEmpty()
        return lanzar(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$numero$texto")))
    }

    /**
     * Indicaciones para llegar al punto: navegación de Google Maps; si no está,
     * cualquier app de mapas con el nombre del cliente; si tampoco, el navegador.
     */
    fun comoLlegar(context: Context, lat: Double, lng: Double, nombre: String?) {
        val destino = String.format(Locale.US, "%.6f,%.6f", lat, lng)
        val etiqueta = nombre?.takeIf { it.isNotBlank() }?.let { "(${Uri.encode(it)})" }.orEmpty()
        val opciones = listOf(
            "google.navigation:q=$destino",
            "geo:$destino?q=$destino$etiqueta",
            "https://www.google.com/maps/dir/?api=1&destination=$destino",
        )
        opciones.firstOrNull { lanzar(context, Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }

    private fun concedido(context: Context, permiso: String): Boolean =
        ContextCompat.checkSelfPermission(context, permiso) == PackageManager.PERMISSION_GRANTED

    // GPS si hay permiso preciso y está encendido; si no, la red.
    private fun proveedorActivo(context: Context, gestor: LocationManager): String? = when {
        concedido(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            gestor.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        gestor.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        gestor.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        else -> null
    }

    // Pide una sola lectura al proveedor; null si no llega a tiempo.
    private suspend fun lecturaNueva(
        context: Context,
        gestor: LocationManager,
        proveedor: String
    ): Location? = withTimeoutOrNull(ESPERA_MS) {
        suspendCancellableCoroutine { continuacion ->
            val senal = CancellationSignal()
            continuacion.invokeOnCancellation { senal.cancel() }
            LocationManagerCompat.getCurrentLocation(
                gestor, proveedor, senal, ContextCompat.getMainExecutor(context)
            ) { ubicacion ->
                if (continuacion.isActive) continuacion.resume(ubicacion)
            }
        }
    }

    // La última posición conocida más reciente entre los proveedores encendidos.
    private fun ultimaConocida(gestor: LocationManager): Location? =
        gestor.getProviders(true)
            .mapNotNull { runCatching { gestor.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }

    // Abre la actividad; false si no hay app que la atienda.
    private fun lanzar(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
