/*
 * Loads images into views through the Fresco pipeline and decodes content URIs into bitmaps.
 * loadImage starts a decoded-image fetch and subscribes an ImageLoadSubscriber; the subscriber
 * copies the final bitmap, posts it to the view on the UI thread and closes the data source.
 * decodeBitmap picks ImageDecoder or BitmapFactory by API level.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.ImageView
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.InputStream

abstract class ImageUtils {
    companion object {
        fun loadImage(url: String?, view: ImageView, context: Context) {
            if (url == null) return

            val imageRequest: ImageRequest =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build()
            val dataSource: DataSource<CloseableReference<CloseableImage>> =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context)

            // CallerThreadExecutor runs the callbacks on whichever thread delivers the result, so
            // the subscriber hops to the UI thread itself.
            dataSource.subscribe(ImageLoadSubscriber(dataSource, url, context, view),
                CallerThreadExecutor.getInstance())
        }

        class ImageLoadSubscriber(
            private val source: DataSource<CloseableReference<CloseableImage>>,
            private val url: String,
            private val context: Context,
            private val view: ImageView): BaseBitmapDataSubscriber() {

            private fun setBitmapOnView(view: ImageView, bitmap: Bitmap) {
                try {
                    view.setImageBitmap(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            override fun onNewResultImpl(bitmap: Bitmap?) {
                // Intermediate results of progressive loads are ignored; only a finished source
                // with a bitmap is applied.
                if (source.isFinished && bitmap != null) {
                    Log.d("MediaUtils", "onNewResultImpl, URL: $url")
                    // The copy outlives the pipeline's bitmap, which is only valid during this
                    // callback; a bitmap with no config is copied as ARGB_8888.
                    val copy: Bitmap? = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
                    (context as Activity).runOnUiThread(Runnable {
                        if (copy != null) setBitmapOnView(view, copy)
                    })
                    source.close()
                }
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                dataSource.close()
            }
        }

        fun decodeBitmap(context: Context, imageUri: Uri): Bitmap? {
            // API 28 and later use ImageDecoder; older versions use BitmapFactory and return null
            // if the stream cannot be opened.
            return if (Build.VERSION.SDK_INT >= 28) {
                val source: ImageDecoder.Source =
                    ImageDecoder.createSource(context.contentResolver, imageUri)
                ImageDecoder.decodeBitmap(source)
            } else {
                val input: InputStream? = context.contentResolver.openInputStream(imageUri)
                input?.use {
                    BitmapFactory.decodeStream(it)
                }
            }
        }
    }
}
