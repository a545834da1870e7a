package app.text

import android.content.Context
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView

/** Shows a chat text with its web addresses, e-mail addresses and phone numbers as links that open on tap. */
class TextLinker private constructor() {

    fun setFormattedText(view: TextView, text: String) {
        view.text = text
        Linkify.addLinks(view, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        private val instance = TextLinker()

        @JvmStatic
        fun getInstance(context: Context): TextLinker = instance
    }
}
