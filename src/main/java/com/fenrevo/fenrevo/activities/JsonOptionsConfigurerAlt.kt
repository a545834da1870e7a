package com.fenrevo.fenrevo.activities

import kotlinx.serialization.json.JsonBuilder

// Builder action for the Json instance: enables two builder options.
object JsonOptionsConfigurerAlt : (JsonBuilder) -> Unit {
    /**
     * Same options as JsonOptionsConfigurer; changing one does not change the other.
     */
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
