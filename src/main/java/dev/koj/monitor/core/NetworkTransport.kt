package dev.koj.monitor.core

enum class NetworkTransport { NONE, WIFI, CELLULAR, OTHER }
