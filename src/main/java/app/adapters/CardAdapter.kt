/*
 * Binds a list of Tarjeta cards into RecyclerView rows built from CardItemBinding2, showing name,
 * card number, balance, last update time and, for one layout style, a QR logo. The list is kept
 * both in an instance property that drives binding and in a companion property shared by every
 * instance, and both are set at construction and by setCards. Each row's three action views pass
 * the bound card to the OnCardActionListener.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.CardItemBinding2
import app.util.AppUtils2.OnCardActionListener
import com.fenrevo.fenrevo.objects.Tarjeta
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class CardAdapter(
    private val context: Context,
    cards: ArrayList<Tarjeta>,
    layoutStyle: Int,
    private val onClickListener: OnCardActionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        var cards = ArrayList<Tarjeta>()
    }

    /**
     * Replaces the list in both places but calls no notify method, so rows keep showing the old
     * data until the caller notifies the adapter of the change.
     */
    fun setCards(cards: ArrayList<Tarjeta>) {
        CardAdapter.cards = cards
        this.cards = cards
    }

    init {
        CardAdapter.cards = cards
    }

    private val layoutStyle = layoutStyle
    private var cards = cards

    class CardViewHolder(val binding: CardItemBinding2) :
        RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int {
        return cards.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val card = cards[position]
        val cardHolder = holder as CardViewHolder

        cardHolder.binding.cardNameText.text = card.name
        cardHolder.binding.cardNumberText.text = context.getString(R.string.card_number_format, card.cardId)
        // The balance gets two decimals in the device locale, so 12.5 becomes "12.50" (or "12,50"
        // where a comma is the decimal mark), and the dollar sign is passed as a separate format
        // argument.
        cardHolder.binding.balanceText.text = context.getString(
            R.string.balance,
            String.format(
                Locale.getDefault(),
                "%.02f",
                card.balance
            ),
            "$"
        )
        val df: DateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        cardHolder.binding.lastUpdateText.text = context.getString(
            R.string.last_update,
            df.format(card.latestUpdateTime)
        )
        // Each lambda captures the card bound at this moment, so a recycled holder reports the
        // card from its latest bind.
        cardHolder.binding.firstActionView.setOnClickListener { view -> onCardFirstClick(card, view) }
        cardHolder.binding.secondActionView.setOnClickListener { view -> onCardSecondClick(card, view) }
        cardHolder.binding.thirdActionView.setOnClickListener { view -> onCardThirdClick(card, view) }

        // Only style 22 sets the logo; any other value leaves whatever image the inflated layout
        // provides.
        when (layoutStyle) {
            //QR
            22 -> cardHolder.binding.cardLogoImage.setImageResource(R.drawable.ic_qr)
        }
    }

    private fun onCardFirstClick(card: Tarjeta, view: View) {
        onClickListener.onFirstAction(card)
    }

    private fun onCardSecondClick(card: Tarjeta, view: View) {
        onClickListener.onSecondAction(card)
    }

    private fun onCardThirdClick(card: Tarjeta, view: View) {
        onClickListener.onThirdAction(card)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val binding = CardItemBinding2.inflate(
            LayoutInflater.from(parent.context),
            parent, false
        )
        return CardViewHolder(binding)
    }

}
