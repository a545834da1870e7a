/*
 * Walks a signed-in rider from the map's card button through the cards list and the new-card form
 * to the balance screen. It then checks that the card was saved in Firestore, and that refreshing
 * it from the list rejects a wrong captcha code before showing the balance again. Each screen is
 * started by hand from the intent the previous one fired, since Robolectric records started
 * activities instead of launching them.
 */
package com.fenrevo.fenrevo.jobs

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.styles.ApiClient
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.CardBalance
import com.fenrevo.fenrevo.activities.CardsActivity
import com.fenrevo.fenrevo.activities.NewCardActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The transit card: its balance from the card company's API, behind its captcha. */
@RunWith(RobolectricTestRunner::class)
class CardJobsTest {
    /** The captcha image the form shows, once loaded. */
    private fun captchaImage(form: NewCardActivity): Bitmap? =
        (form.findViewById<ImageView>(R.id.iv_captcha)!!.drawable as? BitmapDrawable)?.bitmap

    /** The code of the captcha the form shows, as the rider reads it off the image. */
    private fun captcha(form: NewCardActivity): String {
        // Waiting for the image first means the form has already requested its captcha before the
        // code is read.
        assertTrue(waitFor { captchaImage(form) != null })
        // Asks the backend's captcha endpoint by POST with an empty JSON body, and takes its
        // "result" string as the code to type.
        return ApiClient.request(ApiClient.baseUrl() + "standin/captcha", JSONObject(), "POST", 1, null).getString("result")
    }

    @Test
    fun newCardShowsItsBalanceAndIsSavedThenRefreshed() {
        startedApp("card-rider@fenrevo.test")
        val map = openMap()
        // the card button of the map screen opens the rider's cards; "new card" opens the form
        map.findViewById<View>(R.id.linear_layout22)!!.performClick()
        val cardsIntent = shadowOf(map).nextStartedActivity
        assertEquals(CardsActivity::class.java.name, cardsIntent?.component?.className)
        val cardsScreen = Robolectric.buildActivity(CardsActivity::class.java, cardsIntent).setup()
        val cards = cardsScreen.get()
        // The action_button on the cards list starts the new-card form.
        cards.findViewById<View>(R.id.action_button)!!.performClick()
        val formIntent = shadowOf(cards).nextStartedActivity
        assertEquals(NewCardActivity::class.java.name, formIntent?.component?.className)

        val form = Robolectric.buildActivity(NewCardActivity::class.java, formIntent).setup().get()
        form.findViewById<EditText>(R.id.et_card_name)!!.setText("Mi STM")
        form.findViewById<EditText>(R.id.et_card_id)!!.setText("0012345678")
        form.findViewById<EditText>(R.id.et_captcha)!!.setText(captcha(form))
        form.findViewById<View>(R.id.btn_submit_card)!!.performClick()
        // The balance screen's intent follows the card company's reply, so it is polled for rather
        // than read at once.
        waitFor { shadowOf(form).peekNextStartedActivity() != null }
        val balanceIntent = shadowOf(form).nextStartedActivity
        assertEquals(CardBalance::class.java.name, balanceIntent?.component?.className)

        val balance = Robolectric.buildActivity(CardBalance::class.java, balanceIntent).setup().get()
        assertEquals("Mi STM", balance.findViewById<TextView>(R.id.labelText)!!.text.toString())
        // The balance text is matched loosely by containing 245, and the whole text is the failure
        // message.
        assertTrue(balance.findViewById<TextView>(R.id.valueText)!!.text.toString(), balance.findViewById<TextView>(R.id.valueText)!!.text.contains("245"))
        // the card is kept for the rider
        val saved = await(FirebaseFirestore.getInstance().collection("/global/users/cards")
            .whereEqualTo("user_id", UalabeeUser.getInstance().userId).get())
        // single() fails unless exactly one card of this user is stored, so a duplicate save also
        // breaks the test.
        assertEquals("0012345678", saved.documents.single().getString("card_id"))

        // back on the list, the card's refresh action: a wrong code gets a new image, the right one the balance
        cardsScreen.pause().resume()
        // Polls until the adapter has bound position 0, then clicks that row's first_action_view,
        // the refresh action.
        cards.findViewById<RecyclerView>(R.id.recycler_view)!!.apply { waitFor { findViewHolderForAdapterPosition(0) != null } }
            .getChildAt(0).findViewById<View>(R.id.first_action_view)!!.performClick()
        val refresh = next<NewCardActivity>(cards)
        assertTrue(waitFor { captchaImage(refresh) != null })
        // The first image is kept so that a reload after the wrong code can be told apart by
        // identity.
        val first = captchaImage(refresh)
        // This is a code the test expects to be rejected, which brings up the captcha error toast.
        refresh.findViewById<EditText>(R.id.et_captcha)!!.setText("00000")
        refresh.findViewById<View>(R.id.btn_submit_card)!!.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == refresh.getString(R.string.msg_error_api_captcha) })
        // The !== check compares objects, so a different Bitmap proves the image was replaced.
        assertTrue(waitFor { captchaImage(refresh).let { it != null && it !== first } })
        // The code is read again after the reload, for the image now on screen.
        refresh.findViewById<EditText>(R.id.et_captcha)!!.setText(captcha(refresh))
        refresh.findViewById<View>(R.id.btn_submit_card)!!.performClick()
        waitFor { shadowOf(refresh).peekNextStartedActivity() != null }
        // The refreshed balance screen shows the name the card was saved with.
        val refreshed = next<CardBalance>(refresh)
        assertEquals("Mi STM", refreshed.findViewById<TextView>(R.id.labelText)!!.text.toString())
    }
}
