package com.fenrevo.fenrevo.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.CardBalance
import com.fenrevo.fenrevo.activities.CardsActivity
import com.fenrevo.fenrevo.activities.NewCardActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The transit card: its balance from the card company's API, and the online recharge page. */
@RunWith(RobolectricTestRunner::class)
class CardJobsTest {
    @Test
    fun newCardShowsItsBalanceAndIsSaved() {
        startedApp("card-rider@fenrevo.test")
        val map = openMap()
        // the card button of the map screen opens the rider's cards; "new card" opens the form
        map.findViewById<View>(R.id.linear_layout22)!!.performClick()
        val cardsIntent = shadowOf(map).nextStartedActivity
        assertEquals(CardsActivity::class.java.name, cardsIntent?.component?.className)
        val cards = Robolectric.buildActivity(CardsActivity::class.java, cardsIntent).setup().get()
        cards.findViewById<View>(R.id.action_button)!!.performClick()
        val formIntent = shadowOf(cards).nextStartedActivity
        assertEquals(NewCardActivity::class.java.name, formIntent?.component?.className)

        val form = Robolectric.buildActivity(NewCardActivity::class.java, formIntent).setup().get()
        form.findViewById<EditText>(R.id.et_card_name)!!.setText("Mi STM")
        form.findViewById<EditText>(R.id.et_card_id)!!.setText("0012345678")
        form.findViewById<View>(R.id.btn_submit_card)!!.performClick()
        waitFor { shadowOf(form).peekNextStartedActivity() != null }
        val balanceIntent = shadowOf(form).nextStartedActivity
        assertEquals(CardBalance::class.java.name, balanceIntent?.component?.className)

        val balance = Robolectric.buildActivity(CardBalance::class.java, balanceIntent).setup().get()
        assertEquals("Mi STM", balance.findViewById<TextView>(R.id.labelText)!!.text.toString())
        assertTrue(balance.findViewById<TextView>(R.id.valueText)!!.text.toString(), balance.findViewById<TextView>(R.id.valueText)!!.text.contains("245"))
        // the card is kept for the rider
        val saved = await(FirebaseFirestore.getInstance().collection("/global/users/cards")
            .whereEqualTo("user_id", UalabeeUser.getInstance().userId).get())
        assertEquals("0012345678", saved.documents.single().getString("card_id"))
    }
}
