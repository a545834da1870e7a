/*
 * Shows a route's service frequencies in three tabs. onCreate reads the city config, route and
 * trip from the intent extras and calls setupToolbarAndLoad, which sets up the action bar and
 * requests frequencies with getFrequencies. The task result reaches showFrequencies on the UI
 * thread, which hides the loading view and then either shows the empty view or attaches a
 * FrequenciesPagerAdapter. That adapter sorts the frequencies by service id into three lists, and
 * each tab becomes a FrequenciesFragment built from one list and the route.
 */
package com.fenrevo.fenrevo.activities

import base.BaseActivity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import ads.FrequenciesFragment
import app.databinding.ActivityRouteFrequenciesBinding
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Frequency
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Trip
import com.fenrevo.fenrevo.tasks.getFrequencies

class RouteFrequenciesActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any view is touched, so reading it earlier throws.
     */
    lateinit var binding: ActivityRouteFrequenciesBinding

    var cityConfig: ConfigCiudad? = null
    var route: Route? = null
    var trip: Trip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRouteFrequenciesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        // Without the city config the activity finishes and the steps below do not run.
        if (cityConfig == null) {
            finish()
            return
        }
        route = intent.getParcelableExtra("extra-route")
        trip = intent.getParcelableExtra("extra-trip")
        try {
            // A failure here is printed and sent to Crashlytics, and setup still carries on.
            binding.headerView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        setupToolbarAndLoad()
    }

    private fun setupToolbarAndLoad() {
        title = resources.getString(R.string.navigation_frequency)
        setSupportActionBar(binding.toolbarLayout.toolbar)
        supportActionBar?.title = resources.getString(R.string.navigation_frequencies)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without both a route and a trip, no request is made and showFrequencies never runs.
        // cityConfig is non-null here because onCreate returns before this call when it is
        // missing.
        if (route != null && trip != null) {
            getFrequencies(
                cityConfig!!,
                route!!.routeId,
                trip!!.shapeId,
                trip!!.directionId
            ).addOnCompleteListener(
                object : OnCompleteListener<ArrayList<Frequency>> {
                    override fun onComplete(task: Task<ArrayList<Frequency>>) {
                        handleFrequenciesResult(task)
                    }
                }
            )
        }
    }

    private fun handleFrequenciesResult(getFrequenciesTask: Task<ArrayList<Frequency>>) {
        // A failed task reaches showFrequencies with no result, which hides the loading view
        // and shows the empty view.
        if (getFrequenciesTask.isSuccessful) {
            val freqs = getFrequenciesTask.result
            // runOnUiThread runs the update at once when already on the UI thread and posts it
            // from any other thread.
            runOnUiThread { showFrequencies(freqs) }
        } else {
            runOnUiThread { showFrequencies(null) }
        }
    }

    private fun showFrequencies(freqs: ArrayList<Frequency>?) {
        binding.loadingView.visibility = View.GONE
        println("freqs = $freqs")
        // Covers both a failed task, which passes null, and a successful but empty result.
        if (freqs.isNullOrEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.tabLayout.visibility = View.GONE
        } else {
            val adapter =
                FrequenciesPagerAdapter(supportFragmentManager)
            // The lists are split before the adapter is attached, so getItem sees them already
            // filled.
            adapter.setFrequencies(freqs)
            binding.viewPager.adapter = adapter
            binding.tabLayout.setupWithViewPager(binding.viewPager)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Every menu item is reported as handled, and only home has an effect, which is to close
        // the activity.
        return true
    }

    /**
     * Inner, so it can read the activity's route and resources.
     */
    inner class FrequenciesPagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager) {

        private var frequencies = ArrayList<Frequency>()

        val firstServiceFrequencies = ArrayList<Frequency>()

        val secondServiceFrequencies = ArrayList<Frequency>()

        val thirdServiceFrequencies = ArrayList<Frequency>()

        // One list per tab, by service id 1, 2 and 3; other ids are ignored
        fun setFrequencies(freqs: ArrayList<Frequency>) {
            this.frequencies = freqs
            frequencies.forEach { frequency: Frequency ->
                when (frequency.serviceId?.toIntOrNull()) {
                    1 -> firstServiceFrequencies.add(frequency)
                    2 -> secondServiceFrequencies.add(frequency)
                    3 -> thirdServiceFrequencies.add(frequency)
                }
            }

        }

        override fun getItem(pos: Int): Fragment {
            val freqsToShow =
                when (pos) {
                    0 -> firstServiceFrequencies
                    1 -> secondServiceFrequencies
                    2 -> thirdServiceFrequencies
                    else -> firstServiceFrequencies
                }
            // A new fragment is built on each call, from one of the lists and the activity's
            // route.
            return FrequenciesFragment.newInstance(freqsToShow, route)
        }

        override fun getCount(): Int {
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Positions past 2 fall back to the base class title.
            return when (position) {
                0 -> resources.getString(R.string.fragment_1)
                1 -> resources.getString(R.string.fragment_2)
                2 -> resources.getString(R.string.fragment_3)
                else -> return super.getPageTitle(position)
            }
        }
    }

}
