/*
 * Tells the screens that the data changed: after a write (a payment, a cash-box action, a notice)
 * and when the app comes back to the foreground, Refresco.avisar() runs the reload of every
 * ViewModel that registered with recargarCuandoCambien, while that ViewModel lives.
 */
package com.daltedex.app.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

object Refresco {
    internal val cambios = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun avisar() {
        cambios.tryEmit(Unit)
    }
}

/** Vuelve a correr [accion] cada vez que se llama a [Refresco.avisar], mientras viva [vm]. */
fun recargarCuandoCambien(vm: ViewModel, accion: () -> Unit) {
    vm.viewModelScope.launch { Refresco.cambios.collect { accion() } }
}

@JvmName("recargarEsteCuandoCambien")
fun ViewModel.recargarCuandoCambien(accion: () -> Unit) = recargarCuandoCambien(this, accion)
