package com.fenrevo.fenrevo.objects

/** A photo of a stop sent by a user; id -1 is the "add a picture" page. [createdAt] is epoch ms or ISO-8601 text. */
class StopPicture(
    var id: Int = -1,
    var uri: String = "",
    var createdAt: String = "",
    var liked: Boolean? = null,
    var likesCount: Int = 0,
    var stopFirestoreId: String? = null,
    var userId: String? = null,
    var userNickname: String? = null,
    var userDisplayName: String? = null,
    var userPhotoUrl: String? = null,
    var cityId: String? = null,
    var cityName: String? = null
)
