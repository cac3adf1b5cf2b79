package dev.koj.monitor.finality

enum class PermissionState { GRANTED, MISSING }
