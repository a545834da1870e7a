package com.fenrevo.fenrevo.objects

/** A shortcut button of the home screen: [action_type] says how [action_data] is opened. */
class HomeAction(
    var label: String? = null,
    var icon_uri: String? = null,
    var action_type: String? = null,
    var action_data: String? = null
)
