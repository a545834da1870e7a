package com.fenrevo.fenrevo.objects

import android.graphics.Bitmap

/** A step of the live-trip notification: texts and the two bitmaps it shows. */
open class NotifStep(
    var title: String,
    var desc: String,
    var stepHeaderBitmap: Bitmap?,
    var stepBitmap: Bitmap?
)
