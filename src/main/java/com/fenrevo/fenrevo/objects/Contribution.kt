package com.fenrevo.fenrevo.objects

import java.util.Date

/** One contribution of the user (a report, a picture...); the adapter destructures components 5, 6 and 9. */
data class Contribution(
    var id: String? = null,
    var type: String? = null,
    var cityId: String? = null,
    var points: Long = 0,
    var image: String? = null,
    var text: String? = null,
    var status: String? = null,
    var userId: String? = null,
    var timestamp: Date? = null
)
