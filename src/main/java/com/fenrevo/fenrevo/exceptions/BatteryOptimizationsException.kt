package com.fenrevo.fenrevo.exceptions

/** Routines are not saved while the system still optimises the app's battery use. */
class BatteryOptimizationsException : Exception("battery optimizations are on for the app")
