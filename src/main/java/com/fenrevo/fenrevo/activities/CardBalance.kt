/*
 * Shows one card's name, balance and last update time in an info panel, from intent extras.
 * onCreate inflates the layout, reads the three extras into fields, then calls showBalance to fill
 * the header, footer and value texts.
 */
package com.fenrevo.fenrevo.activities

import app.base.BaseActivity
import app.databinding.InfoPanelBinding
import android.os.Bundle
import com.fenrevo.fenrevo.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CardBalance : BaseActivity() {
    private var cardName: String? = null
    private var balance: Double? = null
    private var lastUpdate: Long = 0
    private lateinit var binding: InfoPanelBinding

    private fun showBalance() {
        setSupportActionBar(binding.headerBinding.root)
        binding.headerBinding.fenrevoTripModeText.setText(R.string.card_balance_title)

        binding.headerBinding.fenrevoTripModeIcon.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.headerBinding.fenrevoTripToolbarIcon.setColorFilter(resources.getColor(R.color.colorAccent))
        binding.footerText.text = getString(R.string.card_balance_footer, getString(R.string.card))
        binding.labelText.text = cardName

        // getDoubleExtra defaults to 0.0, so balance is never null here. Above zero shows green,
        // and zero or below shows red, so a missing balance appears as 0.00 in red.
        if (balance != null) {
            if (balance!! > 0)
                binding.valueText.setTextColor(resources.getColor(R.color.green))
            else
                binding.valueText.setTextColor(resources.getColor(R.color.red))
        }
        // Two decimals in the device locale, so 12.5 becomes 12.50, or 12,50 where the locale uses
        // a comma.
        val formattedBalance = String.format(Locale.getDefault(), "%.02f", balance)
        binding.valueText.text = getString(R.string.balance_amount, formattedBalance, "$")
        // lastUpdate holds epoch milliseconds. A missing extra gives 0, which shows as the epoch
        // start in the device time zone.
        val date = Date(lastUpdate)
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        binding.detailText.text = getString(R.string.last_update_title, format.format(date))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InfoPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        cardName = intent.getStringExtra("extra-card-name")
        balance = intent.getDoubleExtra("extra-card-balance", 0.0)
        lastUpdate = intent.getLongExtra("extra-card-last-update", 0)

        showBalance()
    }

    companion object
}
