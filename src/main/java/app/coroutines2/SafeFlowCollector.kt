/*
 * Emits each value to a wrapped flow collector inside a fixed collect context, switching to it
 * without dispatching; the suppression gives access to kotlinx.coroutines internal helpers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines2

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

class SafeFlowCollector<T>(
    collector: FlowCollector<T>,
    val collectContext: CoroutineContext
): FlowCollector<T> {
    // Computed once and reused for every emitted value
    val threadState = threadContextElements(collectContext)

    val collectBlock: suspend (T) -> Unit = { value ->
        collector.emit(value)
    }

    override suspend fun emit(value: T) {
        // Runs collectBlock with value under collectContext on the current thread, reusing the
        // precomputed threadState.
        withContextUndispatched(collectContext, value, threadState, collectBlock)
    }
}
