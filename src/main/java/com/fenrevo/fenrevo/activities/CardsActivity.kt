/*
 * Lists the signed-in user's cards for the city passed in "extra-config-ciudad", read from the
 * Firestore collection /global/users/cards. Both adding a card and refreshing or editing one open
 * NewCardActivity; only the "extra-card" and "extra-only-balance" extras differ. The list is read
 * again in every onResume, so changes made there show up when the user returns. Removing a card is
 * done here, after a confirmation dialog, and also ends with a new read.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.CardAdapter
import app.databinding.ScreenListBinding
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Tarjeta
import com.google.firebase.auth.FirebaseAuth

/**
 * The user's transport cards of the city (/global/users/cards, as NewCardActivity registers them):
 * refresh a card's balance, rename it, remove it, or add a new one.
 */
class CardsActivity : BaseActivity(), AppUtils2.OnCardActionListener {
    private lateinit var binding: ScreenListBinding
    private var cityConfig: ConfigCiudad? = null
    private val cards = ArrayList<Tarjeta>()
    private var adapter: CardAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // May be null. The adapter then gets city id -1.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")

        setSupportActionBar(binding.toolbarLayout.toolbar)
        setTitle(R.string.card_type_dialog)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // The card style follows the city (22 shows a QR card).
        adapter = CardAdapter(this, cards, cityConfig?.cityId ?: -1, this)
        binding.recyclerView.adapter = adapter
        binding.emptyText.setText(R.string.no_cards_for_city_yet)
        binding.actionButton.setText(R.string.nav_menu_card_new)
        binding.actionButton.visibility = View.VISIBLE
        binding.actionButton.setOnClickListener { openCard(null, false) }
    }

    /**
     * Runs on first start and on each return from NewCardActivity, so new balances, names and
     * cards appear without any result being passed back.
     */
    override fun onResume() {
        super.onResume()
        loadCards()
    }

    private fun loadCards() {
        // With no signed-in user nothing is queried and the progress bar is never shown.
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: return
        binding.progressBar.visibility = View.VISIBLE
        // The city id is matched as text: city 5 matches documents whose city_id is "5", not the
        // number 5.
        AppUtils2.getFirestore().collection("/global/users/cards")
            .whereEqualTo("city_id", cityConfig?.cityId.toString())
            .whereEqualTo("user_id", userId)
            .get()
            .addOnCompleteListener { task ->
                binding.progressBar.visibility = View.GONE
                // On a failed read the old list stays on screen and only a toast is shown.
                if (!task.isSuccessful) {
                    Toast.makeText(this, R.string.some_error, Toast.LENGTH_SHORT).show()
                    return@addOnCompleteListener
                }
                // Cleared first so each reload replaces the list rather than appending to it.
                cards.clear()
                if (task.isSuccessful) {
                    // The document id becomes the card's id, which removal later uses. A missing
                    // balance reads as 0.0.
                    task.result.documents.mapTo(cards) { doc ->
                        Tarjeta(
                            doc.id, doc.getString("card_id"), doc.getString("name"),
                            doc.getDouble("balance") ?: 0.0, doc.getDate("latest_update_time")
                        )
                    }
                }
                // The adapter gets the same list instance, then a full redraw. The empty text
                // shows only when the city has no cards.
                adapter?.setCards(cards)
                adapter?.notifyDataSetChanged()
                binding.emptyText.visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
            }
    }

    /**
     * A null card means a new card. onlyBalance tells NewCardActivity to refresh just the balance
     * rather than edit the card.
     */
    private fun openCard(card: Tarjeta?, onlyBalance: Boolean) {
        val intent = Intent(this, NewCardActivity::class.java)
        intent.putExtra("extra-config-ciudad", cityConfig)
        if (card != null) intent.putExtra("extra-card", card)
        intent.putExtra("extra-only-balance", onlyBalance)
        startActivity(intent)
    }

    /** Refreshes the card's balance. */
    override fun onFirstAction(card: Tarjeta) = openCard(card, true)

    /** Edits the card. */
    override fun onSecondAction(card: Tarjeta) = openCard(card, false)

    /** Removes the card. */
    override fun onThirdAction(card: Tarjeta) {
        // A card without a document id cannot be deleted, so no dialog is shown.
        val id = card.id ?: return
        // The list is read again when the delete completes, whether it succeeded or failed.
        AlertDialog.Builder(this)
            .setTitle(card.name)
            .setPositiveButton(R.string.delete_path) { _, _ ->
                AppUtils2.getFirestore().collection("/global/users/cards").document(id).delete()
                    .addOnCompleteListener { loadCards() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The up arrow closes the screen like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
