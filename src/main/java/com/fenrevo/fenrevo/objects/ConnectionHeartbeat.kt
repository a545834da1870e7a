package com.fenrevo.fenrevo.objects

/** A nearby user's live position (heartbeats endpoint); the marker icon URL is set after parsing. */
class ConnectionHeartbeat(
    var user_id: String? = null,
    var lat: Double? = null,
    var lng: Double? = null,
    var custom_marker_url: String? = null
)
