/*
 * Configures a Json builder to ignore unknown keys and parse leniently, exposing a single shared
 * instance for reuse.
 */
package com.fenrevo.fenrevo.activities

internal class ReportsJsonConfigLambda : (kotlinx.serialization.json.JsonBuilder) -> Unit {
    override fun invoke(options: kotlinx.serialization.json.JsonBuilder) {
        options.ignoreUnknownKeys = true
        options.isLenient = true
    }

    companion object {
        val instance = ReportsJsonConfigLambda()
    }
}
