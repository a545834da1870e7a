package com.fenrevo.fenrevo.activities

import android.graphics.Color
import com.fenrevo.fenrevo.objects.Leg
import app.util.ColorPalette

class LegPolylineDrawer(
    private val activity: SearchResultDetailsActivity,
    private val leg: Leg,
    private val isLastSegment: Boolean,
    private val index: Int,
    private val segments: List<*>,
    private val highlight: Boolean
) {
    suspend fun run(): Any? {
        SearchResultDetailsActivity.buildLegResult(activity, leg)

        // index/2 maps two entries to each segment: with 3 segments, index 4 or 5 gives 2, the
        // last segment. Only then, and only with isLastSegment and highlight also true, is the
        // contrasting color used.
        val color = if (isLastSegment && index / 2 == segments.size - 1 && highlight) {
            // routeColor is stored without '#'; parseColor throws on a malformed value.
            ColorPalette.findContrastingColor(Color.parseColor("#${leg.routeColor}"))
        } else {
            Color.parseColor("#${leg.routeColor}")
        }
        // Only legs whose mode is exactly "WALK" are flagged as walking.
        return SearchResultDetailsActivity.pollDriverSuspend(activity, leg.points, leg.mode == "WALK", color, true)
    }
}
