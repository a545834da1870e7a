/*
 * Lifecycle Observer that forwards every changed value, including null, to the wrapped function.
 */
package com.fenrevo.fenrevo.fragments

import androidx.lifecycle.Observer

class ObserverAdapter(private val function: (t: Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        function.invoke(t)
    }
}
