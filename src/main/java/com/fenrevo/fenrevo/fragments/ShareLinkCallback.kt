/*
 * Shares the app through a Firebase short dynamic link. When invoked with the created link, it
 * logs an app_share analytics event through AppUtils2 with user, location and city details. It
 * then opens a text share chooser containing a promotional message and the short link. The
 * TaskCompletionSource is completed with true whether or not an app can handle the share.
 */
package com.fenrevo.fenrevo.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.util.AppUtils2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser

/**
 * Implementing the function type lets an instance be passed directly wherever a (ShortDynamicLink)
 * -> Unit callback is expected.
 */
class ShareLinkCallback(
    private val ciudad: ConfigCiudad,
    private val shareFrom: String,
    private val context: Context,
    private val source: TaskCompletionSource<Boolean>) : (ShortDynamicLink) -> Unit {

    override fun invoke(link: ShortDynamicLink) {
        shareAppLink(link)
    }

    private fun shareAppLink(link: ShortDynamicLink) {
        val bundle = Bundle()
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        // Coordinates are added only when UalabeeUser has a location; the event is still logged
        // without them.
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("city_id", ciudad.cityId.toString())
        bundle.putString("share_from", shareFrom)
        AppUtils2.logEvent(context, "app_share", bundle)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, "Toda la información del transporte en tiempo real. *¡Descarga la app gratis ahora!*\uD83D\uDC4C " + link.shortLink)
        // trySetResult is used because, unlike setResult, it does not throw when the task has
        // already been completed.
        try
        {
            context.startActivity(Intent.createChooser(intent, "¡Comparte la app con tus amig@s!"))
            source.trySetResult(true)
        }
        catch (ex: ActivityNotFoundException) {
            // When no app can handle ACTION_SEND, a toast is shown and the task is still completed
            // with true.
            Toast.makeText(context,"No tienes una app para compartir",Toast.LENGTH_SHORT).show()
            source.trySetResult(true)
        }
    }

}
