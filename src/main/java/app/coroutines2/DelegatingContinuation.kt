/*
 * Forwards every resume to a wrapped continuation while reporting a different coroutine context.
 */
package app.coroutines2

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

class DelegatingContinuation<in T>(
    val delegate: Continuation<T>,
    override val context: CoroutineContext
): Continuation<T>, CoroutineStackFrame {
    override fun resumeWith(result: Result<T>) = delegate.resumeWith(result)
    /**
     * Debug stack walks skip this wrapper and continue at the delegate's frame, if it has one.
     */
    override val callerFrame: CoroutineStackFrame? get() = delegate as? CoroutineStackFrame
    override fun getStackTraceElement(): StackTraceElement? = null
}
