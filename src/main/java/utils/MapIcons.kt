/*
 * Builds map marker bitmaps by laying out views off screen and rendering them through the
 * maps-utils IconGenerator.
 */
package utils

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils2
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.maps.android.ui.IconGenerator

/** Marker icons of the map. */
object MapIcons {

    /** A bike station's marker: the network's [icon] and the [bikesAvailable] count in an [IconGenerator] bubble of [style]. */
    @JvmStatic
    fun createBikeIcon(context: Context, icon: Bitmap, bikesAvailable: Int, style: Int): BitmapDescriptor {
        // The network icon is scaled to a 20 dp square, whatever its own size.
        val size = AppUtils2.dpToPx(20, context)
        val content = LinearLayout(context)
        content.orientation = LinearLayout.HORIZONTAL
        content.addView(ImageView(context).apply { setImageBitmap(Bitmap.createScaledBitmap(icon, size, size, true)) })
        content.addView(TextView(context).apply {
            text = bikesAvailable.toString()
            // A 4 dp left padding separates the count from the icon.
            setPadding(AppUtils2.dpToPx(4, context), 0, 0, 0)
        })
        val generator = IconGenerator(context)
        generator.setStyle(style)
        generator.setContentView(content)
        // makeIcon renders the content as laid out at this moment, so both child views and the
        // style must be set before this call.
        return BitmapDescriptorFactory.fromBitmap(generator.makeIcon())
    }
}
