package com.fenrevo.fenrevo.objects

/** A point of sale where transport cards are recharged. */
class BocaExpendio(
    var address: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var enabled: Boolean = true
)
