package com.fenrevo.fenrevo.activities

import base.BaseActivity

/**
 * The vehicle occupancy survey. Nothing in the app starts it yet; OccupancyAdapter lists its
 * [OccupancyItem]s, one of which is selected at a time.
 */
class OccupancySurveyActivity : BaseActivity() {

    /** One occupancy level: its texts and icon, and whether the user picked it. */
    class OccupancyItem(
        var title: String?,
        var subtitle: String?,
        var icon: Int,
        var isSelected: Boolean = false
    )
}
