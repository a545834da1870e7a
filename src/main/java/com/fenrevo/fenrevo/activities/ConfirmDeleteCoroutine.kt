package com.fenrevo.fenrevo.activities

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
* Stores whether the user deletion request succeeded.
*/
internal class ConfirmDeleteCoroutine(
    private val deleteRef: Ref.BooleanRef
) {

    suspend fun CoroutineScope.invokeSuspend() {
        // "== true" turns both false and null into false.
        deleteRef.element = UserDetailsActivity.loadUser(null) == true
    }
}
