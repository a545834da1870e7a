/*
 * Runs FetchReportsList on the IO dispatcher with the same city, stop, endpoint and Gson type,
 * returning its list or null.
 */
package com.fenrevo.fenrevo.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FetchReportsAsync(
    private val cityId: Int,
    private val stop: com.fenrevo.fenrevo.objects.Stop,
    private val url: String,
    private val type: java.lang.reflect.Type
) {
    suspend fun run(): Any? {
        return withContext(Dispatchers.IO) { FetchReportsList(cityId, stop, url, type).run() }
    }
}
