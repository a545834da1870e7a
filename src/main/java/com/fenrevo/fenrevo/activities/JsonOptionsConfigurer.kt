package com.fenrevo.fenrevo.activities

import u3.c_2

// Builder action for the Json instance: enables two builder options.
object JsonOptionsConfigurer : (c_2) -> Unit {
    /**
     * Same options as JsonOptionsConfigurerAlt; changing one does not change the other.
     */
    override fun invoke(builder: c_2) {
        builder.c(true)
        builder.d(true)
    }
}
