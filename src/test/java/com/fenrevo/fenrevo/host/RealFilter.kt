package com.fenrevo.fenrevo.host

import android.widget.Filter
import org.robolectric.annotation.Implements

/**
 * Robolectric's default ShadowFilter runs performFiltering on the calling (main) thread. Shadowing Filter with
 * no methods lets the framework's own Filter run, as on a device: performFiltering on its "Filter" worker looper,
 * publishResults back on the thread that built the filter. (robolectric.properties: shadows=)
 */
@Implements(Filter::class)
class RealFilter
