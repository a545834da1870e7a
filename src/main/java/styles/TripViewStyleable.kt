package styles

import com.fenrevo.fenrevo.R

/** The attributes of TripView: [0] wrap content (boolean), [1] accent colour, [2] text colour. */
object TripViewStyleable {
    @JvmField
    val tripViewAttrs: IntArray = R.styleable.TripView
}
