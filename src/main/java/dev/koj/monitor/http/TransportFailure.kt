package dev.koj.monitor.http

import java.io.IOException

/**
 * A failure that kept a request from being sent or its reply from being read, so no usable HTTP
 * status was produced.
 */
class TransportFailure(val reason: String) : IOException(reason)
