package app.coroutines2

import kotlinx.coroutines.flow.FlowCollector
import threading.ThreadContextSupport
import kotlin.coroutines.CoroutineContext

class SafeFlowCollector<T>(
    collector: FlowCollector<T>,
    val collectContext: CoroutineContext
): FlowCollector<T> {
    // Computed once and reused for every emitted value
    val threadState = ThreadContextSupport.threadContextState(collectContext)

    /**
     * Created once and passed to every emit, so each value reaches the wrapped collector through
     * the same block.
     */
    val collectBlock: suspend (T) -> Unit = { value ->
        collector.emit(value)
    }

    override suspend fun emit(value: T) {
        SafeCollectorHelper.emitSafely(collectContext, value, threadState, collectBlock)
    }
}
