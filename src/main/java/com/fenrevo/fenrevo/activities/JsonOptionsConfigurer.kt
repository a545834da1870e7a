package com.fenrevo.fenrevo.activities

import kotlinx.serialization.json.JsonBuilder

// Builder action for the Json instance: enables two builder options.
object JsonOptionsConfigurer : (JsonBuilder) -> Unit {
    /**
     * Same options as JsonOptionsConfigurerAlt; changing one does not change the other.
     */
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
