/*
 * Runs a multi-step routine setup wizard plus a summary screen, driven by states from
 * RoutinesSetupViewModel: handleState turns each RoutinesUiState into view changes or a picker
 * launch, and user actions go back to the view model as RoutinesSetupIntent messages sent from
 * lifecycleScope. The place, days-and-times and trips pickers all return through one launcher;
 * results without a request code reach handleActivityResult, which reads currentStep and editMode
 * to either save and advance or step back after a cancel. currentStep, editMode, tripModeEdited
 * and startPointEdited are shared by handleState, the summary edit buttons, the back callback and
 * handleActivityResult. A ViewPager2 starts with two intro pages and gains two edit pages later.
 */
package com.fenrevo.fenrevo.activities

import app.adapters.PlaceAutocompleteAdapter2 as PlacesAdapter
import app.adapters.ResultsAdapter as SearchResultAdapter
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import base.BaseStateActivity as BaseActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.services.TripCompanionService
import app.databinding.ActivityRoutinesSetupBinding
import app.ads.RoutinesSetupFragment as FragmentSetupRoutines
import app.intents.RoutinesSetupIntent
import kotlinx.coroutines.launch
import app.state.RoutinesUiState
import utils.AnalyticsUtils
import utils.Utils
import app.routines.RoutinesSetupViewModel

/**
 * Guía al usuario por el setup de su rutina y muestra el resumen de la rutina configurada
 *
 * @see SearchResultAdapter
 * @see FragmentSetupRoutines
 */
class RoutinesSetupActivity : BaseActivity<RoutinesUiState, RoutinesSetupViewModel>() {

    /**
     * Indica el paso actual del setup de ruta que está llevando a cabo el usuario
     *
     */
    private var currentStep = -1
    /**
     * Step codes matched against currentStep in handleActivityResult; they run 0 to 5 in wizard
     * order, so a cancel moves back one step with currentStep-- and a success moves forward one
     * step with currentStep++.
     */
    private val requestFirstStep = 0
    private val requestStartPoint = 1
    private val requestArrivalPoint = 2
    private val requestDaysAndTimes = 3
    private val requestDepartureTrips = 4
    private val requestReturnTrips = 5
    /**
     * Preference key that controls the background tracking dialog in showRoutineSummary; the
     * dismiss button stores false under it, which stops the summary from showing the dialog again.
     */
    private val firstTimeBgTrackingDialogKey = "first_time_bg_tracking_dialog"

    /**
     * Set by inflateBinding, so inflateBinding must run before any other method touches the views.
     */
    private lateinit var binding: ActivityRoutinesSetupBinding
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Pager adapter for the current ViewPager2; setupViewPager replaces it with a fresh two-page
     * adapter, and showEditFragments appends pages to whichever instance is current.
     */
    private lateinit var adapter: SetupPagerAdapter

    /**
     * Shared by the place, days-and-times and trips pickers and by the login screen, so every
     * picker result arrives in the same callback registered in initialize.
     */
    private lateinit var pickPlaceOnRoutineSetupResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var pickCityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Which summary edit the user started; NONE means the first full pass through the wizard.
     * handleActivityResult and the PlacesLoaded branch change direction based on it.
     */
    private var editMode = EditMode.NONE
    /**
     * Set when the view model opens a place or trips picker with an explicit step; while it is
     * true, finishing the departure trips step goes on to the return trips picker instead of
     * straight to the summary.
     */
    private var tripModeEdited = false
    /**
     * When true, cancelling the arrival point picker goes back to the start point picker;
     * reloadStartPointState clears it.
     */
    private var startPointEdited = false

    override fun createViewModel(): RoutinesSetupViewModel {
        // The viewModels() delegate resolves from this activity's ViewModelStore, so every call to
        // createViewModel within the same activity gets the same instance, including the calls
        // made inside handleActivityResult.
        val setupViewModel: RoutinesSetupViewModel by viewModels()
        return setupViewModel
    }

    /**
     * Permite controlar los estados que pueden ser emitidos por el view model asociado al objeto
     * actual y reflejarlos en la vista
     *
     *
     */
    override fun handleState(state: RoutinesUiState) {
        when (state) {
            is RoutinesUiState.RoutineCreated -> {
                // Any state that ends a request hides the loading overlay; only Loading,
                // NotDefaultCity and NotUserLoggedIn make it visible.
                binding.loadingView.visibility = View.GONE
                Toast.makeText(this, getString(R.string.tile_routines_created), Toast.LENGTH_LONG)
                    .show()
            }
            is RoutinesUiState.Error -> {
                binding.loadingView.visibility = View.GONE
                Toast.makeText(this, getString(R.string.error_trip_retry, state.message), Toast.LENGTH_SHORT)
                    .show()
            }
            RoutinesUiState.ShowSummary -> showRoutineSummary()
            RoutinesUiState.SyncError -> {
                binding.loadingView.visibility = View.GONE
                Toast.makeText(this, getString(R.string.data_sync_error), Toast.LENGTH_SHORT).show()
            }
            is RoutinesUiState.OpenDaysAndTimesPicker -> {
                // A null step leaves currentStep unchanged, so the picker result is read against
                // whatever step is already set.
                val step = state.step
                if (step != null) {
                    currentStep = step
                }
                openDaysAndTimesPicker(state.intent.extras)
            }
            is RoutinesUiState.PlacesLoaded -> {
                // On the first pass, the edit pages are added and the next button is bound to move
                // one step forward and open the days and times picker with the loaded places.
                if (editMode == EditMode.NONE) {
                    showEditFragments()
                    binding.nextButton.setOnClickListener {
                        currentStep++
                        openDaysAndTimesPicker(state.intent?.extras)
                    }
                }
                // When a start or arrival point is being edited from the summary, the flow skips
                // the pager and goes straight on to the days and times picker.
                if (editMode == EditMode.EDIT_START_POINT || editMode == EditMode.EDIT_ARRIVAL_POINT) {
                    currentStep++
                    openDaysAndTimesPicker(state.intent?.extras)
                }
            }
            is RoutinesUiState.OpenPlacePicker -> {
                val step = state.step
                if (step != null) {
                    // An explicit step means the picker was asked for from outside the normal
                    // pager flow, so the cancel button is forced visible and tripModeEdited is
                    // set.
                    updateNavigationButtons(true)
                    currentStep = step
                    tripModeEdited = true
                    val mode = state.editMode
                    if (mode != null) {
                        // Only a start point edit sets startPointEdited; this later makes a cancel
                        // on the arrival step return to the start point picker.
                        if (mode == EditMode.EDIT_START_POINT) {
                            startPointEdited = true
                        }
                        // A null editMode keeps the mode set earlier, for example by a summary
                        // edit button.
                        editMode = mode
                    }
                }
                openPlacePicker(state.intent.extras)
            }
            is RoutinesUiState.OpenTripsPicker -> {
                val step = state.step
                if (step != null) {
                    // A trips picker opened with an explicit step counts as a departure trips
                    // edit, so handleActivityResult's requestDepartureTrips branches see
                    // EDIT_DEPARTURE_TRIPS.
                    currentStep = step
                    tripModeEdited = true
                    editMode = EditMode.EDIT_DEPARTURE_TRIPS
                }
                openTripsPicker(state.intent.extras)
            }
            is RoutinesUiState.NavigationEnabled -> {
                binding.loadingView.visibility = View.GONE
                updateNavigationButtons(state.enabled)
            }
            is RoutinesUiState.Finish -> openMapsIfFirstLaunch()
            RoutinesUiState.NotDefaultCity -> {
                Toast.makeText(this, getString(R.string.not_default_city), Toast.LENGTH_SHORT).show()
                // The loading overlay stays up while the city list is open; pickCityResultLauncher
                // reloads favourite places on any return, and that reload ends with a state that
                // hides the overlay again.
                binding.loadingView.visibility = View.VISIBLE
                val intent = Intent(this, CountriesActivity::class.java)
                pickCityResultLauncher.launch(intent)
            }
            RoutinesUiState.NotUserLoggedIn -> {
                Toast.makeText(this, getString(R.string.user_not_logged), Toast.LENGTH_SHORT).show()
                binding.loadingView.visibility = View.VISIBLE
                val intent = Intent(this, LoginActivity::class.java)
                // The login screen returns through the picker launcher; a returned
                // "extra-request-code" of 3 reloads favourite places, and no code at all sends the
                // result to handleActivityResult.
                pickPlaceOnRoutineSetupResultLauncher.launch(intent)
            }
            RoutinesUiState.Loading -> binding.loadingView.visibility = View.VISIBLE
            is RoutinesUiState.ShowAssessment -> {
                binding.summaryContainer.visibility = View.GONE
                binding.loadingView.visibility = View.GONE
                binding.setupContainer.visibility = View.VISIBLE
                // Page index 3 exists only after the two edit pages are added, so a pager that
                // still holds just the two intro pages gets them added before the jump.
                if (adapter.itemCount == 2) {
                    showEditFragments()
                }
                binding.viewPager.setCurrentItem(3, false)
                binding.nextButton.setOnClickListener {
                    // On the assessment page, the next button saves the routines directly instead
                    // of moving on to another step.
                    lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.SaveRoutines(true)) }
                }
                binding.cancelButton.visibility = View.GONE
            }
            else -> {
                // Any other state is treated as a request to leave. A fresh back callback is
                // registered and then triggered, and the dispatcher runs the most recently added
                // enabled callback, so the handler defined in registerBackCallback decides what
                // happens.
                registerBackCallback()
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    override fun inflateBinding(): ViewBinding {
        // The inflated binding is kept in the field so that every other method works on the same
        // view tree returned to the base class.
        binding = ActivityRoutinesSetupBinding.inflate(layoutInflater)
        return binding
    }

    /**
     * Permite habilitar el botón de siguiente o finalizar paso y mostrar u ocultar el botón de
     * cancelar
     *
     * @param enabled indica si el botón de cancelar se muestra aunque el usuario aún no tenga rutinas
     *
     * @see ActivityRoutinesSetupBinding.nextButton
     * @see ActivityRoutinesSetupBinding.viewPager
     */
    private fun updateNavigationButtons(enabled: Boolean) {
        // The index is captured once, so each click listener bound below moves from the page that
        // was shown when this method ran.
        val index = binding.viewPager.currentItem
        val adapter = binding.viewPager.adapter
        // Example: with two pages, index 0 binds next to move to page 1 and rebind the buttons; at
        // index 1 (the last page) next starts the place picker at step 0. With no adapter the
        // bound is -1, so the last-page branch is taken.
        if (index < (adapter?.itemCount ?: 0) - 1)
            binding.nextButton.setOnClickListener {
                binding.viewPager.setCurrentItem(index + 1, true)
                updateNavigationButtons(enabled)
            }
        else
            binding.nextButton.setOnClickListener {
                currentStep = 0
                // Setting currentStep to 0 before the request makes the picker's result be handled
                // as the first step, which saves the start point.
                lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.ShowPlacePicker(SetupStep.START_POINT)) }
            }

        // contains() is checked because getBoolean defaults to true here, so together they only
        // accept a stored value of true.
        if (enabled || (sharedPreferences.contains("user-has-routines") && sharedPreferences.getBoolean(
                "user-has-routines",
                true
            ))
        ) {
            binding.cancelButton.visibility = View.VISIBLE
        } else {
            binding.cancelButton.visibility = View.GONE
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            // The dispatcher runs the most recently added enabled callback, so this empty handler
            // takes over back presses from the one in registerBackCallback until
            // registerBackCallback is called again.
            this.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                // Sin rutinas guardadas no se permite salir con el botón de regreso
                override fun handleOnBackPressed() {}
            })
        }
        binding.cancelButton.setOnClickListener {
            AnalyticsUtils.logEvent(
                this,
                "routine_cancel",
                Utils.getCityLabel(CityData.Companion.getInstance().config)
            )
            // Cancel goes through the back dispatcher, so the same callbacks as the system back
            // button decide what happens.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Inicializa los eventos [View.OnClickListener] de las views del layout
     *
     */
    fun setupViews() {
        // The help link opens the same dialog that showRoutineSummary may show on its own, but it
        // also logs an analytics event with the current city label.
        binding.backgroundTrackingHelp.setOnClickListener {
            AnalyticsUtils.logEvent(
                this,
                "background_tracking_help",
                Utils.getCityLabel(CityData.Companion.getInstance().config)
            )
            showBackgroundTrackingDialog()
        }
        // All four summary sections start collapsed; each header below toggles its own section by
        // checking whether it is currently visible and swaps the arrow icon to match.
        Utils.collapse(binding.containerHomeWork)
        Utils.collapse(binding.departureTripsContainer)
        Utils.collapse(binding.returnTripsContainer)
        Utils.collapse(binding.routineSchedule)
        binding.toolbar.title.text = getString(R.string.edit_routines_setup_title)
        binding.toolbar.actionButton.visibility = View.GONE
        binding.toolbar.secondaryActionButton.visibility = View.GONE
        binding.toolbar.backButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        binding.homeWorkHeader.setOnClickListener {
            if (binding.containerHomeWork.visibility == View.VISIBLE) {
                Utils.collapse(binding.containerHomeWork)
                binding.homeWorkArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down))
            } else {
                Utils.expand(binding.containerHomeWork)
                binding.homeWorkArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up))
            }
        }
        binding.departureTripsHeader.setOnClickListener {
            if (binding.departureTripsContainer.visibility == View.VISIBLE) {
                Utils.collapse(binding.departureTripsContainer)
                binding.departureTripsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down))
            } else {
                Utils.expand(binding.departureTripsContainer)
                binding.departureTripsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up))
            }
        }
        binding.returnTripsHeader.setOnClickListener {
            if (binding.returnTripsContainer.visibility == View.VISIBLE) {
                Utils.collapse(binding.returnTripsContainer)
                binding.returnTripsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down))
            } else {
                Utils.expand(binding.returnTripsContainer)
                binding.returnTripsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up))
            }
        }
        binding.routineScheduleHeader.setOnClickListener {
            if (binding.routineSchedule.visibility == View.VISIBLE) {
                Utils.collapse(binding.routineSchedule)
                binding.routineScheduleArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_down))
            } else {
                Utils.expand(binding.routineSchedule)
                binding.routineScheduleArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_up))
            }
        }
    }

    /**
     * Configura el ViewPager con los primeros pasos del setup de la rutina
     *
     * @see SetupPagerAdapter
     */
    private fun setupViewPager() {
        adapter = SetupPagerAdapter(supportFragmentManager)
        binding.viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Each page change rereads the "ex_routines_login" remote value: a value of 2 hides cancel
        // unless the stored "user-has-routines" flag is true, and any other value shows it. It
        // also relabels the next button for pages 0 to 3.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                AnalyticsUtils.fetchRemoteConfig()
                val loginMode = FirebaseRemoteConfig.getInstance().getLong("ex_routines_login")
                updateNavigationButtons(loginMode != 2L)
                when (position) {
                    0 -> binding.nextButton.text = getString(R.string.routines_setup_next_step_1)
                    1 -> binding.nextButton.text = getString(R.string.routines_setup_next_step_2)
                    2 -> binding.nextButton.text = getString(R.string.routines_setup_next_step_3)
                    3 -> binding.nextButton.text = getString(R.string.routines_setup_next_step_4)
                }
            }
        })
        // Only pages 0 and 1 are created here; showEditFragments adds pages 2 and 3 once places
        // are loaded or the assessment is shown.
        adapter.addFragment(FragmentSetupRoutines.newInstance(0), "FragmentSetupRoutines")
        adapter.addFragment(FragmentSetupRoutines.newInstance(1), "FragmentSetupRoutines")
        binding.viewPager.adapter = adapter
        // With two pages the limit is 1, so the other intro page stays created while the first is
        // shown.
        binding.viewPager.offscreenPageLimit = adapter.itemCount - 1
    }

    /**
     * Muestra un mensaje con las funcionalidades de seguimiento en segundo plano
     *
     *
     */
    fun showBackgroundTrackingDialog() {
        // The rounded white shape replaces the dialog window background so the dialog gets rounded
        // corners with the radius from icon_card_radius.
        val colorDrawable = GradientDrawable()
        colorDrawable.cornerRadius = resources.getDimensionPixelSize(R.dimen.icon_card_radius).toFloat()
        colorDrawable.setColor(Color.WHITE)
        val dialog = Dialog(this)
        dialog.window?.setBackgroundDrawable(colorDrawable)
        dialog.setContentView(R.layout.dialog_background_tracking_info)
        val btnDismiss = dialog.findViewById<MaterialButton>(R.id.btn_dismiss)
        btnDismiss.setOnClickListener {
            // Dismissing stores false, which showRoutineSummary reads as "already seen".
            sharedPreferences.edit().putBoolean(firstTimeBgTrackingDialogKey, false).apply()
            dialog.dismiss()
        }
        val txtInfo = dialog.findViewById<TextView>(R.id.txt_info)
        txtInfo.text = getString(R.string.background_tracking_info_message, getString(R.string.app_name))
        dialog.show()
    }

    /**
     * Muestra todos los puntos de rutas, viajes y horarios definidos por el usuario para validar si
     * es correcta
     *
     * @see SearchResultAdapter
     */
    fun showRoutineSummary() {
        // Truth table for the dialog: key missing shows it, key stored true shows it, key stored
        // false skips it. Dismissing the dialog writes false, so it appears at most until the
        // first dismiss.
        if (FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled")) {
            if (!sharedPreferences.getBoolean(firstTimeBgTrackingDialogKey, false)) {
                if (!sharedPreferences.contains(firstTimeBgTrackingDialogKey)) {
                    showBackgroundTrackingDialog()
                }
            } else {
                showBackgroundTrackingDialog()
            }
        }
        binding.loadingView.visibility = View.GONE
        // On the summary, next restarts the full setup from the start point picker at step 0.
        binding.nextButton.setOnClickListener {
            currentStep = 0
            lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.ShowPlacePicker(SetupStep.START_POINT)) }
        }
        // A non-zero id marks an existing saved routine, so the main button is relabelled as an
        // edit action.
        if (viewModel.departureRoutine.id != 0) {
            binding.startRoutineButton.text = getString(R.string.edit_setup_routine_button)
        }
        binding.summaryContainer.visibility = View.VISIBLE
        binding.setupContainer.visibility = View.GONE

        binding.startPointName.text = viewModel.departureRoutine.fromName

        binding.startPointIcon.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                PlacesAdapter.getCategoryIcon(viewModel.departureRoutine.fromType.orEmpty(), this)
            )
        )
        tintPointIcons(binding.startPointIconBg, binding.startPointIcon, viewModel.departureRoutine.fromType)

        binding.arrivalPointName.text = viewModel.departureRoutine.toName

        binding.arrivalPointIcon.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                PlacesAdapter.getCategoryIcon(viewModel.departureRoutine.toType.orEmpty(), this)
            )
        )
        tintPointIcons(binding.arrivalPointIconBg, binding.arrivalPointIcon, viewModel.departureRoutine.toType)
        binding.routineDays.text = viewModel.departureRoutine.routineCalendar.getCalendarText(this)
        binding.routineTimes.text =
            getString(R.string.departure_x_return_schedule, viewModel.departureRoutine.time, viewModel.returnRoutine.time)

        // Values still pending in the view model's companion take priority over the saved routine:
        // days and times are replaced when a pending calendar exists, and names below when a
        // pending name is non-empty.
        if (RoutinesSetupViewModel.pendingDepartureRoutine.routineCalendar.array.isNotEmpty()) {
            binding.routineDays.text = RoutinesSetupViewModel.pendingDepartureRoutine.routineCalendar.getCalendarText(this)
            binding.routineTimes.text = getString(
                R.string.departure_x_return_schedule,
                RoutinesSetupViewModel.pendingDepartureRoutine.time,
                RoutinesSetupViewModel.pendingReturnRoutine.time
            )
        }
        binding.editStartPoint.setOnClickListener {
            // The -1 is only briefly in effect: performClick runs the next listener set above,
            // which sets currentStep to 0 and asks for the start point picker.
            currentStep = -1
            editMode = EditMode.EDIT_START_POINT
            binding.nextButton.performClick()
        }
        binding.editArrivalPoint.setOnClickListener {
            // Step 1 makes a cancel of this picker, with editMode EDIT_ARRIVAL_POINT, only reset
            // the start point state rather than reopen a picker.
            currentStep = 1
            editMode = EditMode.EDIT_ARRIVAL_POINT
            lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.ShowPlacePicker(SetupStep.ARRIVAL_POINT)) }
        }
        binding.editDaysAndTimes.setOnClickListener {
            editMode = EditMode.EDIT_DAYS_AND_TIMES
            // requestDaysAndTimes makes the picker's OK result be saved as a selection and then
            // move on to the departure trips picker.
            currentStep = requestDaysAndTimes
            lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.ShowDaysAndTimesPicker(SetupStep.DAYS_AND_TIMES_PICKER)) }
        }

        val favDepartures = viewModel.collectItineraryResults(true)

        // The add button appears only when there are no collected departure results, giving the
        // user a way into the departure trips picker.
        if (favDepartures.isEmpty()) {
            binding.addDepartureTrips.visibility = View.VISIBLE
        } else {
            binding.addDepartureTrips.visibility = View.GONE
        }

        // The list adapter is built on the first summary display only; later displays reuse it and
        // swap in the new results.
        if (binding.departureTripsList.adapter == null) {
            val rutasSetupAdapter = SearchResultAdapter(
                favDepartures,
                null,
                this,
                { _, _ -> },
                true, false,
                FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface"),
                FirebaseRemoteConfig.getInstance().getBoolean("ex_routes_redesign")
            )
            rutasSetupAdapter.enableRoutineMode()
            rutasSetupAdapter.setConfig(CityData.Companion.getInstance().config)
            binding.departureTripsList.adapter = rutasSetupAdapter
        } else {
            // The old item count is read before setResults, so the remove notification covers the
            // previous rows and the insert covers the new ones.
            val size = binding.departureTripsList.adapter?.itemCount
            val adapter = binding.departureTripsList.adapter as SearchResultAdapter
            adapter.setResults(favDepartures)
            if (size != null) {
                adapter.notifyItemRangeRemoved(0, size)
                adapter.notifyItemRangeInserted(0, favDepartures.size)
            }
        }

        val favArrivals = viewModel.collectItineraryResults(false)
        // Same rule as for departures: an empty return list shows the add button, which leads to
        // editReturnTrips.
        if (favArrivals.isEmpty())
            binding.addReturnTrips.visibility = View.VISIBLE
        else
            binding.addReturnTrips.visibility = View.GONE

        if (binding.returnTripsList.adapter == null) {
            val rutasSetupAdapter = SearchResultAdapter(
                favArrivals,
                null,
                this,
                { _, _ -> },
                true, false,
                FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface"),
                FirebaseRemoteConfig.getInstance().getBoolean("ex_routes_redesign")
            )
            rutasSetupAdapter.enableRoutineMode()
            rutasSetupAdapter.setConfig(CityData.Companion.getInstance().config)
            binding.returnTripsList.adapter = rutasSetupAdapter
        } else {
            // As for departures, the old count is read before setResults so the remove and insert
            // notifications match the old and new rows.
            val size = binding.returnTripsList.adapter?.itemCount
            val adapter = binding.returnTripsList.adapter as SearchResultAdapter
            adapter.setResults(favArrivals)
            if (size != null) {
                adapter.notifyItemRangeRemoved(0, size)
                adapter.notifyItemRangeInserted(0, favArrivals.size)
            }
        }

        binding.addDepartureTrips.setOnClickListener {
            editDepartureTrips()
        }

        binding.addReturnTrips.setOnClickListener {
            editReturnTrips()
        }

        binding.startRoutineButton.setOnClickListener {
            val config = CityData.Companion.getInstance().config
            if (config != null) {
                // The background toggle is notified only when a city config is loaded; saving the
                // routines is requested in every case.
                TripCompanionService.notifyBackgroundToggle(this, config, binding.startTripModeSwitch.isChecked, "routineSummary")
            }
            lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.SaveRoutines(true)) }
        }

        // The switch defaults to on when nothing is stored. Its state is set before this call
        // attaches its listener, so on the first display the initial value does not send
        // NotificationsToggle.
        binding.backgroundTrackingSwitch.isChecked = sharedPreferences.getBoolean(
            getString(R.string.background_tracking_enabled_key),
            true
        )
        binding.backgroundTrackingSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.NotificationsToggle(isChecked)) }
        }

        if (!RoutinesSetupViewModel.pendingDepartureRoutine.fromName.isNullOrEmpty())
            binding.startPointName.text = RoutinesSetupViewModel.pendingDepartureRoutine.fromName

        if (!RoutinesSetupViewModel.pendingDepartureRoutine.toName.isNullOrEmpty())
            binding.arrivalPointName.text = RoutinesSetupViewModel.pendingDepartureRoutine.toName

        // The trip mode switch shows the saved routine's value before its listener is attached, so
        // setting it does not send StartTripModeChanged on the first display.
        binding.startTripModeSwitch.setChecked(viewModel.departureRoutine.startTripMode)

        binding.startTripModeSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.StartTripModeChanged(isChecked)) }
        }
    }

    /**
     * Colorea el icono de un punto de la ruta y su fondo según el tipo de lugar
     *
     * @param iconBackground fondo del icono del punto
     * @param icon icono del punto
     * @param placeType tipo del lugar
     *
     * @see ImageView
     */
    fun tintPointIcons(iconBackground: ImageView, icon: ImageView, placeType: String?) {
        // Only saved places get colour: yellow when the "favourite_icon" preference is true,
        // otherwise the primary and secondary dark colours. Any other type, including null, gets
        // the greyscale tint on both views.
        if (placeType == "saved_place") {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            if (sharedPreferences.getBoolean("favourite_icon", false)) {
                iconBackground.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_pin))
                icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_pin))
            } else {
                iconBackground.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this,
                        R.color.colorPrimaryDark
                    )
                )
                icon.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this,
                        R.color.colorSecondaryDark
                    )
                )
            }
        } else {
            iconBackground.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.routines_set_up_greyscale))
            icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.routines_set_up_greyscale))
        }
    }

    /**
     * Muestra los fragments en la lista para la edición de la ruta del usuario
     *
     * @see FragmentSetupRoutines
     * @see SetupPagerAdapter
     */
    fun showEditFragments() {
        // Pages 2 and 3 are appended to the current adapter, and notifyDataSetChanged makes the
        // pager pick them up before the jump to page 2.
        adapter.addFragment(FragmentSetupRoutines.newInstance(2), "FragmentSetupRoutines")
        adapter.addFragment(FragmentSetupRoutines.newInstance(3), "FragmentSetupRoutines")
        adapter.notifyDataSetChanged()
        binding.viewPager.setCurrentItem(2, false)
        // Swiping is turned off so the edit pages are only reached through the buttons and state
        // changes; the cancel path in handleActivityResult turns it back on after rebuilding the
        // pager.
        binding.viewPager.isUserInputEnabled = false
    }

    override fun initialize() {
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        AnalyticsUtils.fetchRemoteConfig()
        // Both the tracking container and its help link follow the same
        // "background_tracking_enabled" remote flag.
        binding.backgroundTrackingContainer.visibility =
            if (FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled"))
                View.VISIBLE
            else
                View.GONE

        binding.backgroundTrackingHelp.visibility =
            if (FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled"))
                View.VISIBLE
            else
                View.GONE

        // The back callback is registered before the pager is set up, because page selection can
        // add the blocking callback from updateNavigationButtons, and the later one takes
        // precedence.
        registerBackCallback()
        setupViewPager()
        pickPlaceOnRoutineSetupResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val requestCode = result.data?.getIntExtra("extra-request-code", -1) ?: -1
            if (requestCode == -1) {
                handleActivityResult(result)
            } else if (requestCode == 3) {
                lifecycleScope.launch {
                    viewModel.userIntent.send(RoutinesSetupIntent.LoadFavouritePlaces)
                }
            }
        }
        setupViews()
        pickCityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            lifecycleScope.launch {
                viewModel.userIntent.send(RoutinesSetupIntent.LoadFavouritePlaces)
            }
        }
        // The view model is sent LoadFavouritePlaces when no "extra-fav-places" list came in, and
        // LoadRoutine with the whole intent when one did.
        val places = intent?.getParcelableArrayListExtra<Parcelable>("extra-fav-places")
        if (places == null) {
            lifecycleScope.launch {
                viewModel.userIntent.send(RoutinesSetupIntent.LoadFavouritePlaces)
            }
        } else {
            lifecycleScope.launch {
                viewModel.userIntent.send(RoutinesSetupIntent.LoadRoutine(intent))
            }
        }
    }

    /**
     * Abre el mapa si es el primer lanzamiento de la aplicación y cierra la pantalla
     *
     *
     */
    fun openMapsIfFirstLaunch() {
        // The check reads the activity's own intent; the local variable below shadows it only
        // inside this block.
        if (intent.getBooleanExtra("first-launch", false)) {
            val intent = Intent(this, MapsActivity::class.java)
            intent.putExtra("first-launch", true)
            startActivity(intent)
        }
        finishActivity()
    }

    /**
     * Reinicia el estado del punto de inicio de la rutina
     *
     *
     */
    fun reloadStartPointState() {
        // Clearing the flag means that after a reset, cancelling the arrival step returns to the
        // arrival picker instead of the start point picker.
        startPointEdited = false
        lifecycleScope.launch {
            viewModel.userIntent.send(RoutinesSetupIntent.ReloadStartPoint)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button is routed through the back dispatcher, so it obeys the same
        // callbacks as the system back button.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        AnalyticsUtils.trackIntent(this, intent)
    }

    /**
     * Cambia el estado de editar los viajes de ida cuando el usuario realiza
     * el evento de clic
     *
     */
    fun editDepartureTrips() {
        // Starting at requestDaysAndTimes with no result takes the OK path, which skips saving and
        // asks for the departure trips picker; currentStep then becomes 4.
        currentStep = requestDaysAndTimes
        editMode = EditMode.EDIT_DEPARTURE_TRIPS
        handleActivityResult(null)
    }

    /**
     * Cambia el estado de editar los viajes de regreso cuando el usuario realiza
     * el evento de clic
     *
     */
    fun editReturnTrips() {
        // Starting at requestDepartureTrips with no result takes the OK path; because editMode is
        // EDIT_RETURN_TRIPS it opens the return trips picker, and currentStep becomes 5.
        currentStep = requestDepartureTrips
        editMode = EditMode.EDIT_RETURN_TRIPS
        handleActivityResult(null)
    }

    /**
     * Obtiene el resultado de la ventana de selección y avanza o retrocede en el setup según el
     * resultado obtenido
     *
     * @param result objeto que lleva el resultado retornado por el activity
     *
     */
    private fun handleActivityResult(result: ActivityResult?) {
        // A null result counts as OK, which lets editDepartureTrips and editReturnTrips move
        // forward without a picker. Any non-OK code goes down the cancel path.
        if (result != null && result.resultCode != RESULT_OK) {
            // Selección cancelada: vuelve al paso anterior
            if (result.data?.getBooleanExtra("skip", false) == true) {
                // A picker that reports "skip" ends the flow through the back dispatcher instead
                // of moving back a step.
                onBackPressedDispatcher.onBackPressed()
                return
            }

            val step = currentStep
            when (step) {
                // Cancelling the first step rebuilds the two-page pager, shows page 1 and
                // re-enables swiping; in other edit modes it just falls through to the decrement.
                requestFirstStep -> {
                    if (editMode == EditMode.EDIT_START_POINT || editMode == EditMode.NONE) {
                        reloadStartPointState()
                        setupViewPager()
                        binding.viewPager.currentItem = 1
                        binding.viewPager.isUserInputEnabled = true
                        return
                    }
                }
                requestStartPoint -> {
                    if (editMode == EditMode.EDIT_ARRIVAL_POINT) {
                        reloadStartPointState()
                        return
                    }
                    lifecycleScope.launch {
                        viewModel.userIntent.send(RoutinesSetupIntent.ShowPlacePicker(SetupStep.START_POINT))
                    }
                }
                requestArrivalPoint -> {
                    if (startPointEdited) {
                        // Example: cancelling at step 2 after a start point edit sets step 1, asks
                        // for the start point picker and the decrement leaves step 0, so that
                        // picker's result is saved as the start point.
                        currentStep = step - 1
                        lifecycleScope.launch {
                            viewModel.userIntent.send(RoutinesSetupIntent.ShowPlacePicker(SetupStep.START_POINT))
                        }
                    } else {
                        lifecycleScope.launch {
                            viewModel.userIntent.send(RoutinesSetupIntent.ShowPlacePicker(SetupStep.ARRIVAL_POINT))
                        }
                    }
                }
                requestDaysAndTimes -> {
                    if (editMode == EditMode.EDIT_START_POINT || editMode == EditMode.EDIT_ARRIVAL_POINT) {
                        // Cancelling days and times while editing a point steps back to the
                        // arrival step and runs the cancel logic again with a synthetic result;
                        // its null data means the skip check cannot fire.
                        currentStep = step - 1
                        handleActivityResult(ActivityResult(RESULT_CANCELED, null))
                        return
                    }
                }
                requestDepartureTrips -> {
                    if (editMode == EditMode.EDIT_DEPARTURE_TRIPS) {
                        // When departure trips were opened from the summary, cancelling returns
                        // straight to the summary without changing the step.
                        showRoutineSummary()
                        return
                    }
                    lifecycleScope.launch {
                        viewModel.userIntent.send(
                            RoutinesSetupIntent.ShowDaysAndTimesPicker(SetupStep.DAYS_AND_TIMES_PICKER)
                        )
                    }
                }
                requestReturnTrips -> {
                    if (editMode == EditMode.EDIT_RETURN_TRIPS) {
                        return
                    }
                    lifecycleScope.launch {
                        viewModel.userIntent.send(RoutinesSetupIntent.ShowTripsPicker(SetupStep.DEPARTURE_TRIPS))
                    }
                }
            }
            // Shared decrement for the cancel cases that did not return; for example, from step 5
            // it asks for the departure trips picker and leaves step 4, so that picker's result is
            // handled as departure trips.
            currentStep--
        } else {
            // Selección aceptada: guarda el resultado y avanza al siguiente paso
            val data = result?.data
            // The edit mode goes with the result so that the view model can tell a summary edit
            // from the first pass when it saves the place.
            data?.putExtra("edit-button-clicked", editMode)
            when (currentStep) {
                requestFirstStep -> {
                    if (data != null) {
                        lifecycleScope.launch {
                            createViewModel().userIntent.send(RoutinesSetupIntent.SavePlace(data, true))
                        }
                    }
                }
                requestStartPoint -> {
                    if (data != null) {
                        data.putExtra("edit-button-clicked", editMode)
                        lifecycleScope.launch {
                            createViewModel().userIntent.send(RoutinesSetupIntent.SavePlace(data, false))
                        }
                    }
                }
                // Without data nothing is saved, but the flow still moves on to the departure
                // trips picker.
                requestDaysAndTimes -> {
                    if (data != null) {
                        lifecycleScope.launch {
                            viewModel.userIntent.send(RoutinesSetupIntent.SaveSelection(data))
                        }
                    }
                    lifecycleScope.launch {
                        viewModel.userIntent.send(RoutinesSetupIntent.ShowTripsPicker(SetupStep.DEPARTURE_TRIPS))
                    }
                }
                requestDepartureTrips -> {
                    if (data != null) {
                        lifecycleScope.launch {
                            viewModel.userIntent.send(RoutinesSetupIntent.SaveSelection(data))
                        }
                    }
                    // A departure trips edit from the summary that did not come through a
                    // view-model-opened picker goes back to the summary instead of asking for
                    // return trips.
                    if (editMode == EditMode.EDIT_DEPARTURE_TRIPS && !tripModeEdited) {
                        lifecycleScope.launch {
                            viewModel.userIntent.send(RoutinesSetupIntent.ShowSummary)
                        }
                        return
                    }
                    lifecycleScope.launch {
                        viewModel.userIntent.send(RoutinesSetupIntent.ShowTripsPicker(SetupStep.RETURN_TRIPS))
                    }
                }
                requestReturnTrips -> {
                    lifecycleScope.launch {
                        // The last step sends the selection even when data is null and returns
                        // before the increment, so currentStep stays 5.
                        viewModel.userIntent.send(RoutinesSetupIntent.SaveSelection(data))
                    }
                    return
                }
            }
            // Step 2 has no branch here: an OK result at the arrival step only moves currentStep
            // on to 3.
            currentStep++
        }
    }

    /**
     * Abre la ventana para la selección de días y horas de la rutina
     *
     * @param bundle datos adicionales para la ventana de selección
     */
    fun openDaysAndTimesPicker(bundle: Bundle?) {
        val intent = Intent(this, RoutinesDaysAndTimesPickerActivity::class.java)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        pickPlaceOnRoutineSetupResultLauncher.launch(intent)
    }

    /**
     * Abre la ventana para la selección del lugar de inicio o de destino de la rutina
     *
     * @param bundle datos adicionales para la ventana de selección
     */
    fun openPlacePicker(bundle: Bundle?) {
        val intent = Intent(this, PlacePickerActivity::class.java)
        if (bundle != null) {
            // The flag is true only for start point edits, and it is added only when there is a
            // bundle to forward.
            intent.putExtra("extra-from-places", editMode == EditMode.EDIT_START_POINT)
            intent.putExtras(bundle)
        }
        pickPlaceOnRoutineSetupResultLauncher.launch(intent)
    }

    /**
     * Abre la ventana para la selección de los viajes de la rutina
     *
     * @param bundle datos adicionales para la ventana de selección
     */
    fun openTripsPicker(bundle: Bundle?) {
        val intent = Intent(this, RoutinesTripsPickerActivity::class.java)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        pickPlaceOnRoutineSetupResultLauncher.launch(intent)
    }

    inner class SetupPagerAdapter(fragmentManager: FragmentManager) :
        FragmentStateAdapter(fragmentManager, this@RoutinesSetupActivity.lifecycle)
    {
        /**
         * Pages are kept as fragment instances; createFragment returns the one at that index, so
         * pages must be added before the pager asks for that position.
         */
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemCount() = fragments.size
    }
    companion object{
        /**
         * Indica los estados para las tareas a realizar en el setup de la ruta: editar viajes de ida y regreso,
         * editar puntos de inicio, llegada, etc
         *
         */
        enum class EditMode {
            /**
             * NONE is the initial value used for the first pass; the other values are set by the
             * summary edit buttons, handleState and editDepartureTrips or editReturnTrips.
             */
            EDIT_START_POINT, EDIT_ARRIVAL_POINT, EDIT_DEPARTURE_TRIPS, EDIT_RETURN_TRIPS,
            EDIT_DAYS_AND_TIMES, NONE
        }

        /**
         * Indica las ventanas de selección del setup de la ruta
         *
         */
        enum class SetupStep {
            /**
             * Passed in RoutinesSetupIntent requests to tell the view model which picker to open.
             */
            ARRIVAL_POINT, DAYS_AND_TIMES_PICKER, DEPARTURE_TRIPS, RETURN_TRIPS, START_POINT
        }
    }
        fun registerBackCallback() {
            // Back during the arrival step is handled as a cancel, going back a step inside the
            // wizard; from any other step the view model is asked to close.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (currentStep == requestArrivalPoint) {
                        handleActivityResult(ActivityResult(RESULT_CANCELED, null))
                        return
                    }
                    lifecycleScope.launch { viewModel.userIntent.send(RoutinesSetupIntent.CloseRequested) }
                }
            })
        }
}
