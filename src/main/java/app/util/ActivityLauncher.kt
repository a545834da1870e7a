/*
 * Wraps an Activity Result API launcher. Every factory in the companion ends in build, whose
 * private constructor registers the contract with the given caller right away and keeps the
 * launcher it returns. Because registration happens in the constructor, an instance has to be
 * created while the caller can still register, before it is started.
 */
package app.util

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class ActivityLauncher<I, O> private constructor(
        registryOwner: ActivityResultCaller,
        contract: ActivityResultContract<I, O>,
        callback: ResultCallback?,
) {
    interface ResultCallback

    @JvmField
    val launcher: ActivityResultLauncher<I> = registryOwner.registerForActivityResult(contract, ::onResult)

    fun onResult(result: O) {}

    companion object {
        fun forStartActivity(registryOwner: ActivityResultCaller): ActivityLauncher<Intent, ActivityResult> {
            return forContract(registryOwner, ActivityResultContracts.StartActivityForResult())
        }

        fun <I, O> forContract(
                registryOwner: ActivityResultCaller,
                contract: ActivityResultContract<I, O>
        ): ActivityLauncher<I, O> {
            return build(registryOwner, contract, null)
        }

        fun <I, O> build(
                registryOwner: ActivityResultCaller,
                contract: ActivityResultContract<I, O>,
                callback: ResultCallback?
        ): ActivityLauncher<I, O> {
            return ActivityLauncher(registryOwner, contract, callback)
        }
    }
}
