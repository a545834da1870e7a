/*
 * Shows two pager tabs, alerts and user reports, fed by Parcelable lists from the intent extras.
 * onCreate styles the toolbar with a white title and back arrow, reads the extras, then calls
 * setupTabs, which builds the pages, picks the starting tab from the list sizes and hides the
 * progress bar. The fragments are created without the lists.
 */
package com.fenrevo.fenrevo.activities

import app.base.BaseActivity
import app.adapters.FragmentTabAdapter
import app.ads.AlertsFragment
import app.ads.UserReportsFragment
import app.databinding.ViewPagerTabsBinding
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad

class AlertsActivity : BaseActivity() {
    private lateinit var binding : ViewPagerTabsBinding
    private var alertas: ArrayList<Parcelable>? = null
    private var reportesUsuario: ArrayList<Parcelable>? = null
    private var ciudad: ConfigCiudad? = null

    /**
     * Needs binding inflated and the extras already read, so it runs last in onCreate. For
     * example, no alerts and three reports opens tab 1, while two alerts keeps the default first
     * page.
     */
    fun setupTabs() {
        val adapter = FragmentTabAdapter(supportFragmentManager)
        adapter.addFragment(AlertsFragment(), getString(R.string.alert_section))
        adapter.addFragment(UserReportsFragment(), getString(R.string.service_reports))

        // Pages are added in order, so index 0 is alerts and 1 is user reports, which the choice
        // below relies on.
        binding.viewPager.adapter = adapter
        // Without alerts, start on the user reports tab (unless there are none either)
        if ((alertas?.size ?: 0) < 1 && (reportesUsuario?.size ?: 0) < 1) {
            binding.viewPager.currentItem = 0
        } else
            if ((alertas?.size ?: 0) < 1) {
                binding.viewPager.currentItem = 1
            }
        // The tab strip is linked only after the adapter and starting page are set.
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        binding.progressBar.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ViewPagerTabsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val header: LinearLayout = findViewById(R.id.emptyLayout)
        val toolbar: Toolbar = header.findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.title = getString(R.string.notification_section)
        toolbar.setTitleTextColor(resources.getColor(R.color.white))
        val upArrow = ContextCompat.getDrawable(this, R.drawable.arrow_back)
        upArrow?.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        setTitle(R.string.alerts)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A missing key leaves the field null, which setupTabs counts as size 0.
        alertas = intent?.getParcelableArrayListExtra("extra-alerts")
        reportesUsuario = intent?.getParcelableArrayListExtra("extra-user-reports")
        ciudad = intent?.getParcelableExtra("extra-config-ciudad")

        // Closes when both the alerts and user reports extras are missing or empty. finish()
        // does not end onCreate, so setupTabs below still runs.
        if ((alertas == null || alertas!!.isEmpty()) && (reportesUsuario == null || reportesUsuario!!.isEmpty())) {
            finish()
        }

        setupTabs()
    }

    /**
     * The up arrow closes the screen, and other items return false so they are not consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> false
    }

    companion object
}
