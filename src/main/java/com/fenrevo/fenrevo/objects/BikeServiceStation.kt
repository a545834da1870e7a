package com.fenrevo.fenrevo.objects

/** A bike shop or service point and what it offers. */
class BikeServiceStation(
    var name: String? = null,
    var address: String? = null,
    var typeName: String? = null,
    var phone: String? = null,
    var schedule: String? = null,
    var rental: Boolean = false,
    var workshop: Boolean = false,
    var parking: Boolean = false,
    var bathroom: Boolean = false,
    var shop: Boolean = false
)
