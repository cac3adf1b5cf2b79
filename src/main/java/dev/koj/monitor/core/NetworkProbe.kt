package dev.koj.monitor.core

/** Reports the transport of the network in use at the moment of the call. */
fun interface NetworkProbe {
    fun current(): NetworkTransport
}
