/*
 * Holds a fixed list of hex colors and, for a given color, picks the one that contrasts with it
 * most.
 */
package app.util

import android.graphics.Color
import androidx.core.graphics.ColorUtils

abstract class ColorPalette {
    companion object {
        private var colors = arrayOf(
                "#FF5252",
                "#00dede",
                "#FF8B1D",
                "#1D91FF",
                "#4FB0C6",
                "#C6654F",
                "#149911",
                "#961199"
        )

        fun getColors(): Array<String> {
            return colors
        }

        /**
         * [color] is passed as the background to ColorUtils.calculateContrast, which rejects a
         * translucent background, so it must be opaque.
         */
        fun findContrastingColor(color: Int): Int {
            var maxContrastRatio = 0.0
            // Find the best contrast color
            var bestColor = ""
            for (aColor in getColors()) {
                val contrastRatio = ColorUtils.calculateContrast(Color.parseColor(aColor), color)
                // The strict comparison keeps the earlier entry on a tie. Every contrast ratio is
                // at least 1, so the first entry always replaces the starting 0.
                if (contrastRatio > maxContrastRatio) {
                    maxContrastRatio = contrastRatio
                    bestColor = aColor
                }
            }
            return Color.parseColor(bestColor)
        }
    }
}
