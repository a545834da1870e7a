/*
 * Shows a stop's user reports in a RecyclerView and handles the actions on each one: sharing,
 * opening the author's profile, flagging, approving and viewing the report picture full screen.
 * onBindViewHolder fills a PlaceHolder from the UserReport at its position. It then reads the
 * report's Firestore document under global/maintenance/alerts to show the approval count, and a
 * second read of the current user's approval document decides whether the like control is enabled.
 * The companion functions take the adapter to read its stop and city config, log an analytics
 * event with report, stop and user fields, and write per-user documents under the alert's
 * approvals, disapprovals or inappropriate_flags collections. Each holder's itemView tag carries
 * the bound report id, so callbacks that arrive after the holder was recycled are dropped.
 */
package app.adapters

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.UserProfileActivity
import com.fenrevo.fenrevo.objects.AffectedRoute
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.objects.UserReport
import com.stfalcon.frescoimageviewer.ImageViewer

import app.databinding.FlagDialogBinding
import app.databinding.ReportDetailBinding
import app.databinding.ReportItemBinding
import app.dialog.RateAppSheet
import app.styles.BuildConfig
import app.util.AppUtils
import app.util.AppUtils2
import app.format.DateFormatter

import java.util.Date

/**
 * Holds the reports to list, the stop they belong to, the city config passed on to profile screens
 * and analytics, and the report types used to label each report and to decide whether affected
 * routes are shown. stopReports is read by position at bind time.
 */
class StopReportAdapter(
    var stopReports: ArrayList<UserReport>,
    private val stop: Stop,
    private val cityConfig: ConfigCiudad,
    val stopReportTypes: ArrayList<ReportType>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Inflates one non-interactive chip for an affected route into the holder's chipGroup; the
     * caller clears the group first. The holder must be a PlaceHolder or the cast throws.
     */
    private fun bindAffectedRouteChip(affectedRoute: AffectedRoute, holder: RecyclerView.ViewHolder) {
        holder as PlaceHolder
        val context: Context = holder.userNickAndDate.context
        // Inflated with the chip group as parent only for layout parameters; addView at the end
        // attaches it.
        val chip = holder.userNickAndDate.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            .let { it as LayoutInflater }
            .inflate(R.layout.layout_chip_filter, holder.chipGroup, false) as Chip


        // Words after the second one are shortened to their first letter when longer than two characters
        val routeText = affectedRoute.routeShortName.toString().split(" ")
        // Worked example: "Linea 12 Norte Express" splits into four words; index 0 gives "Linea ",
        // index 1 gives "12", and indexes 2 and 3 give "N" and "E", so the chip reads "Linea
        // 12NE". Only the first word is followed by a space; later words are joined directly.
        val builder = StringBuilder()
        for (i in routeText.indices) {
            val text = if (i > 1 && routeText[i].length > 2) routeText[i].substring(0, 1) else routeText[i]
            if (i == 0) {
                builder.append(text).append(" ")
            } else {
                builder.append(text)
            }
        }
        // Trimming drops the trailing space left when the name is a single word, so "A" ends up as
        // "A".
        chip.text = builder.toString().trim { it <= ' ' }
        chip.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        val routeColor = affectedRoute.routeColor
        // A value without "#" gets one prefixed, so "FF0000" becomes "#FF0000". A null or empty
        // color leaves the chip's default background.
        if (routeColor != null && routeColor.isNotEmpty()) {
            // Color.parseColor throws IllegalArgumentException for a value it cannot read, such as
            // "#XYZ".
            chip.chipBackgroundColor = ColorStateList.valueOf(Color.parseColor(if (routeColor.contains("#")) routeColor else "#" + routeColor))
        }
        // The chip only displays a route; checking, clicking and the check icon are turned off so
        // taps do nothing.
        chip.isCheckable = false
        chip.isClickable = false
        chip.isCheckedIconVisible = false
        holder.chipGroup.addView(chip)
    }

    /**
     * Replaces the list reference without notifying the RecyclerView; a refresh must be triggered
     * separately for the new items to appear.
     */
    fun updateReports(stopReports: ArrayList<UserReport>) {
        this.stopReports = stopReports
    }

    override fun getItemCount(): Int {
        return stopReports.size
    }

    /**
     * Binds one report. Holders are reused, so each view whose state depends on the report is set
     * in both branches. The like control starts disabled and uncoloured until the asynchronous
     * approval lookups decide its state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as PlaceHolder
        holder.likesLayout.isEnabled = false
        holder.likeIcon.clearColorFilter()
        val stopReport = stopReports[position]
        val context = holder.userNickAndDate.context
        // The formatted date is parsed as HTML with flags 0, the legacy mode, so any markup from
        // DateFormatter is rendered; the same Spanned is reused in the image viewer.
        val formattedStopReportCreatedAt = HtmlCompat.fromHtml(DateFormatter().format(
            Date(stopReport.createdAt)), 0)

        if (!context.resources.getBoolean(R.bool.is_share_report_enabled)) {
            holder.shareButton.visibility = View.GONE
        }
        holder.profilePicture.setImageURI(stopReport.userPhotoUrl)
        // The nickname is escaped before being wrapped in bold, so characters such as < or & in it
        // show as text rather than markup; the date that follows is already a Spanned.
        holder.userNickAndDate.text = Html.fromHtml("<b>"
                + Html.escapeHtml(stopReport.userNickname.toString()) + "</b> · "
                + formattedStopReportCreatedAt)

        // The picture is shown only when the URL is non-empty and not the literal string "null";
        // otherwise the card is hidden so a recycled holder doesn't keep the previous report's
        // image.
        if(stopReport.reportPictureUrl?.isNotEmpty() == true && stopReport.reportPictureUrl != "null") {
            holder.reportPicCard.visibility = View.VISIBLE
            holder.reportPic.setImageURI(stopReport.reportPictureUrl)
            holder.reportPic.setOnClickListener {
                showReportImages(context, holder, stopReport, this, formattedStopReportCreatedAt, it)
            }
        } else {
            holder.reportPicCard.visibility = View.GONE
        }

        if (stopReport.reportText?.isNotEmpty() == true &&
            stopReport.reportText != null) {
            holder.reportText.visibility = View.VISIBLE
            holder.reportText.text = stopReport.reportText
        } else {
            holder.reportText.visibility = View.GONE
        }
        // Report type
        val reportTypePosition = stopReportTypes.indexOf(ReportType(stopReport.reportType))
        // Default share title, replaced by the matched type's name when that name is non-null.
        var reportIdentifier = context.getString(R.string.title_info_report)
        if (reportTypePosition != -1) {
            val reportType = stopReportTypes[reportTypePosition]
            holder.reportTypeText.visibility = View.VISIBLE
            holder.reportTypeText.text = reportType.name
            // Chips appear only for types flagged selectArrivals whose report carries at least one
            // affected route.
            if (reportType.selectArrivals == true && stopReport.affectedRoutesJsonArray != null &&
                !stopReport.affectedRoutesJsonArray.isNullOrEmpty()) {
                // Cleared first because the holder may still hold chips from the report it showed
                // before.
                holder.chipGroup.removeAllViews()
                for (affectedRoute in stopReport.affectedRoutesJsonArray!!) {
                    bindAffectedRouteChip(affectedRoute, holder)
                }
                holder.chipContainer.visibility = View.VISIBLE
            } else {
                holder.chipContainer.visibility = View.GONE
            }
            reportIdentifier = reportType.name ?: reportIdentifier
        } else {
            holder.reportTypeText.visibility = View.GONE
            holder.chipContainer.visibility = View.GONE
        }
        // Listeners capture this report and reportIdentifier and are set on every bind, so a
        // reused holder acts on the report it currently shows.
        holder.shareButton.setOnClickListener { v: View? ->
            shareStopReport(context, stopReport, this, reportIdentifier, v!!)
        }
        holder.userNickAndDate.setOnClickListener { v: View? ->
            openUserProfile(context, this, stopReport, v!!)
        }
        holder.profilePicture.setOnClickListener { v: View? ->
            openUserProfile(context, this, stopReport, v!!)
        }
        holder.flagIcon.setOnClickListener { v: View? ->
            showReportDialog(context, this, stopReport, v!!)
        }

        // Approvals
        holder.itemView.tag = stopReport.id
        // Reads the report's alert document. The tag set just above is compared in the callback,
        // so a result for a report the holder no longer shows is dropped.
        val docRef = AppUtils2.getFirestore().document("global/maintenance/alerts/"
                + stopReport.id)
        docRef.get().addOnCompleteListener { task: Task<DocumentSnapshot?> ->
            if (holder.itemView.tag == stopReport.id) {
                loadApprovalCounts(
                    holder, stopReport, context, this, task
                )
            }
        }
    }

    /**
     * Caches the views of one inflated report row so binds don't look them up again.
     */
    class PlaceHolder(private val binding: ReportItemBinding) : RecyclerView.ViewHolder(binding.root){
        var imageAdapter = AffectedRouteAdapter(ArrayList(), true)
        val profilePicture: SimpleDraweeView = binding.profilePicture
        val reportPicCard: MaterialCardView = binding.reportPicCard
        val reportPic: SimpleDraweeView = binding.reportPic
        val userNickAndDate: TextView = binding.userNickAndDate
        val reportText: TextView = binding.reportText
        val reportTypeText: TextView = binding.reportTypeText
        val likesCount: TextView = binding.likesCount
        val shareButton: MaterialButton = binding.shareButton
        val flagIcon: ImageView = binding.flagIcon
        val likeIcon: ImageView = binding.likeIcon
        val likesLayout: LinearLayout = binding.likesLayout
        val chipGroup: ChipGroup = binding.chipGroup
        val chipContainer: LinearLayout = binding.chipContainer
    }


    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself; every
     * holder returned is a PlaceHolder, which the casts elsewhere depend on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ReportItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return PlaceHolder(binding)
    }

    /**
     * Handlers for row actions. They receive the adapter to read its stop and cityConfig, and a
     * Context that several of them cast to AppCompatActivity.
     */
    companion object {

        /**
         * Closes the viewer opened by showReportImages.
         */
        private fun dismissImageViewer(imageViewer: ImageViewer, view: View) {
            imageViewer.onDismiss()
        }

        /**
         * Logs a share_stop_report event and hands a deep link, title, caption and image to
         * AppUtils2.shareContent. Users who aren't logged in are sent to login and nothing is
         * shared.
         */
        fun shareStopReport(context: Context, stopReport: UserReport, adapter: StopReportAdapter,
                            reportName: String, view: View) {
            if (!AppUtils2.isLoggedIn(context)) {
                AppUtils2.requestLogin(context, false, true)
                return
            }
            // The analytics bundle holds report fields, the adapter's stop, the city and the
            // current user's profile. Location keys are added only when a location is known, and
            // the transport type keys only when present.
            val bundle = Bundle()
            bundle.putString("report_id", stopReport.id)
            bundle.putString("report_status_id", stopReport.statusId.toString())
            bundle.putString("report_status_name", stopReport.statusName)
            bundle.putString("report_status_reason", stopReport.reason)
            bundle.putString("report_duration", stopReport.duration)
            bundle.putString("report_type", stopReport.reportType)
            bundle.putString("report_user_nickname", stopReport.userNickname)
            bundle.putLong("report_creation_time", stopReport.createdAt)
            bundle.putString("report_option_value", stopReport.optionValue)
            bundle.putString("stop_address", adapter.stop.stopName)
            bundle.putString("stop_code", adapter.stop.stopId)
            bundle.putString("stop_lat", adapter.stop.stopLat)
            bundle.putString("stop_lng", adapter.stop.stopLon)
            val transportation = adapter.stop.transportType
            if (transportation != null) {
                bundle.putString("stop_transportation_type_name", transportation.name)
            }
            if (stopReport.transportTypeId != null) {
                bundle.putInt("stop_transportation_type_id", stopReport.transportTypeId!!)
            }
            bundle.putString("city_id", adapter.cityConfig.cityId.toString())
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            bundle.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().birthdayTimestamp
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            AppUtils2.logEvent(context, "share_stop_report", bundle)
            val currentUser = FirebaseAuth.getInstance().currentUser
            // The non-null assertion throws NullPointerException if no Firebase user is signed in
            // at this point.
            val referrerName = currentUser!!.displayName
            val baseUrl = context.getString(R.string.base_app_url)
            // The link path is city id, transport type id and stop id under /stop_reports/. The
            // query carries the sharer's user id as invitedby, the URL-encoded display name as
            // referrerName and the event name as logEvent.
            val shareableText = ("https://" + baseUrl + "/stop_reports/"
                    + stopReport.cityId + "/"
                    + stopReport.transportTypeId + "/"
                    + adapter.stop.stopId + "?"
                    + "invitedby=" + UalabeeUser.getInstance().userId
                    + "&referrerName=" + Uri.encode(referrerName)
                    + "&logEvent=share_stop_report")
            // The caption uses a fixed Spanish prefix rather than a string resource, followed by
            // the author's display name and the formatted date.
            val sharedTxt = "Reportado por "+stopReport.userDisplayName+
                    ", " + DateFormatter().format(Date(stopReport.createdAt))
            // The report picture replaces the type icon when it is non-null and not the text
            // "null"; a missing icon falls back to an empty string.
            var imageUrl = if (stopReport.iconUrl == null) "" else stopReport.iconUrl
            if (stopReport.reportPictureUrl != null &&
                stopReport.reportPictureUrl != "null") {
                imageUrl = stopReport.reportPictureUrl
            }
            AppUtils2.shareContent(
                shareableText, reportName, sharedTxt,
                context.getString(R.string.stop_report_subject),
                context.getString(
                    R.string.stop_report_share_text,
                    context.getString(R.string.app_full_name_en)
                ),
                imageUrl, context, false, true
            )
        }

        /**
         * Opens the author's profile with request code 13, passing the city config and the
         * author's user id. The context must be an AppCompatActivity or the cast throws
         * ClassCastException.
         */
        fun openUserProfile(context: Context, adapter: StopReportAdapter, stopReport: UserReport,
                            view: View) {
            val profileIntent = Intent(context, UserProfileActivity::class.java)
            profileIntent.putExtra("extra-config-ciudad", adapter.cityConfig)
            profileIntent.putExtra("extra-user-id", stopReport.userId)
            ActivityCompat.startActivityForResult(
                (context as AppCompatActivity),
                profileIntent, 13, null
            )
        }

        /**
         * The bundle is built once and shared by both dialog buttons. Each handler adds its own
         * "reason" before passing the bundle to logEvent.
         */
        fun showReportDialog(context: Context, adapter: StopReportAdapter, stopReport: UserReport,
                             view: View) {
            if (!AppUtils2.isLoggedIn(context)) {
                AppUtils2.requestLogin(context, false, true)
                return
            }
            // Built before the dialog so both option handlers add their reason to the same fields.
            val bundle = Bundle()
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            bundle.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().birthdayTimestamp
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("city_id", adapter.cityConfig.cityId.toString())
            bundle.putString("report_id", stopReport.id)
            bundle.putString("report_status_id", stopReport.statusId.toString())
            bundle.putString("report_status_name", stopReport.statusName)
            bundle.putString("report_status_reason", stopReport.reason)
            bundle.putString("report_duration", stopReport.duration)
            bundle.putString("report_type", stopReport.reportType)
            bundle.putString("report_user_nickname", stopReport.userNickname)
            bundle.putLong("report_creation_time", stopReport.createdAt)
            bundle.putString("report_option_value", stopReport.optionValue)
            bundle.putString("stop_code", adapter.stop.stopId)
            bundle.putString("stop_lat", adapter.stop.stopLat)
            bundle.putString("stop_lng", adapter.stop.stopLon)
            bundle.putString("stop_address", adapter.stop.stopName)
            val transportation = adapter.stop.transportType
            if (transportation != null) {
                bundle.putString("stop_transportation_type_name", transportation.name)
            }
            if (stopReport.transportTypeId != null) {
                bundle.putInt("stop_transportation_type_id", stopReport.transportTypeId!!)
            }
            val flagDialog = Dialog(context)
            val flagBinder = FlagDialogBinding.inflate(
                LayoutInflater.from(context)
            )
            flagDialog.setContentView(flagBinder.root)
            // A transparent window background lets the dialog layout's own shape show instead of
            // the default dialog frame.
            if (flagDialog.window != null) {
                flagDialog.window!!.setBackgroundDrawable(
                    ColorDrawable(context.resources.getColor(R.color.transparent))
                )
            }
            flagDialog.show()
            flagBinder.badInfoOption.setOnClickListener { v: View? ->
                flagReportAsBadInfo(
                    bundle, context, flagDialog,
                    stopReport, v!!
                )
            }
            flagBinder.inappropriateOption.setOnClickListener { v: View? ->
                flagReportAsInappropriate(
                    bundle, context, flagDialog,
                    stopReport, v!!
                )
            }
        }

        /**
         * Records a bad_info flag: it logs flag_stop_report, closes the dialog and writes the flag
         * under the alert's disapprovals collection.
         */
        private fun flagReportAsBadInfo(
            bundle: Bundle, context: Context,
            flagDialog: Dialog, stopReport: UserReport, view: View
        ) {
            bundle.putString("reason", "bad_info")
            AppUtils2.logEvent(context, "flag_stop_report", bundle)
            flagDialog.dismiss()
            // The flag document holds a server timestamp, the flagger's id, nickname and display
            // name, and the app version code, plus the Firebase profile photo only when there is
            // one.
            val flagData: MutableMap<String, Any> = HashMap()
            flagData["timestamp"] = FieldValue.serverTimestamp()
            flagData["user_id"] = UalabeeUser.getInstance().userId
            flagData["nickname"] = UalabeeUser.getInstance().nickname
            flagData["display_name"] = UalabeeUser.getInstance().displayName
            flagData["app_version"] = BuildConfig.VERSION_CODE
            if (FirebaseAuth.getInstance().currentUser!!.photoUrl != null) {
                flagData["profile_picture"] = "${FirebaseAuth.getInstance().currentUser!!.photoUrl}"
            }
            // Keyed by the flagger's user id, so each user holds at most one document per report;
            // flagging again overwrites it through set.
            val disapprovalsRef = AppUtils2.getFirestore().document(
                "global/maintenance/alerts/" +
                        stopReport.id + "/disapprovals/" + UalabeeUser.getInstance().userId)
            // The toast is shown once the write completes, whatever its outcome, because
            // showFlaggedToast doesn't read the task.
            disapprovalsRef.set(flagData).addOnCompleteListener { task: Task<Void?> ->
                showFlaggedToast(
                    context, task
                )
            }
        }

        /**
         * Shows the stop_report_flagged message; the task parameter isn't read.
         */
        fun showFlaggedToast(context: Context, task: Task<*>?) {
            Toast.makeText(
                context,
                R.string.stop_report_flagged,
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * Same flow as flagReportAsBadInfo with reason inappropriate, writing under
         * inappropriate_flags instead of disapprovals.
         */
        fun flagReportAsInappropriate(
            bundle: Bundle, context: Context,
            flagDialog: Dialog, stopReport: UserReport, view: View
        ) {
            bundle.putString("reason", "inappropriate")
            AppUtils2.logEvent(context, "flag_stop_report", bundle)
            flagDialog.dismiss()
            val flagData: MutableMap<String, Any> = HashMap()
            flagData["timestamp"] = FieldValue.serverTimestamp()
            flagData["user_id"] = UalabeeUser.getInstance().userId
            flagData["nickname"] = UalabeeUser.getInstance().nickname
            flagData["display_name"] = UalabeeUser.getInstance().displayName
            flagData["app_version"] = BuildConfig.VERSION_CODE
            if (FirebaseAuth.getInstance().currentUser!!.photoUrl != null) {
                flagData["profile_picture"] = "${FirebaseAuth.getInstance().currentUser!!.photoUrl}"
            }
            // Also keyed by the flagger's id, so a second flag from the same user overwrites the
            // first.
            val inappropriateFlagRef = AppUtils2.getFirestore().document(
                "global/maintenance/alerts/" +
                        stopReport.id + "/inappropriate_flags/" + UalabeeUser.getInstance().userId
            )
            inappropriateFlagRef.set(flagData).addOnCompleteListener { task: Task<Void?> ->
                showInappropriateToast(
                    context, task
                )
            }
        }

        /**
         * Shows the same stop_report_flagged message as showFlaggedToast.
         */
        private fun showInappropriateToast(context: Context,
                                           task: Task<*>?) {
            Toast.makeText(
                context,
                R.string.stop_report_flagged,
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * Shows the approval count from the alert document and starts the lookup of whether the
         * current user has approved. The click handler is installed even when the read failed, but
         * it can only fire after updateApprovalState enables the layout.
         */
        fun loadApprovalCounts(
            holder: RecyclerView.ViewHolder, stopReport: UserReport,
            context: Context, adapter: StopReportAdapter, stopReportDocTask: Task<DocumentSnapshot?>
        ) {
            // Starts at 0, so a missing document, a missing field or a null value all show 0; a
            // document with approval_count 7 shows 7.
            var approvalCount: Long = 0
            val disapprovalCount: Long
            val inappropriateFlagsCount: Long
            if (stopReportDocTask.isSuccessful) {
                if (stopReportDocTask.result != null && stopReportDocTask.result!!.exists()) {
                    if (stopReportDocTask.result!!.contains("approval_count") &&
                        stopReportDocTask.result!!.getLong("approval_count") != null) {
                        approvalCount = stopReportDocTask.result!!.getLong("approval_count")!!
                    }
                    if (stopReportDocTask.result!!.contains("disapproval_count") &&
                        stopReportDocTask.result!!.getLong("disapproval_count") != null) {
                        disapprovalCount = stopReportDocTask.result!!.getLong("disapproval_count")!!
                    }
                    if (stopReportDocTask.result!!.contains("inappropriate_flags_count") &&
                        stopReportDocTask.result!!.getLong("inappropriate_flags_count") != null) {
                        inappropriateFlagsCount = stopReportDocTask.result!!
                            .getLong("inappropriate_flags_count")!!
                    }
                }
                (holder as PlaceHolder).likesCount.text = "$approvalCount"
                // The count text is written only on a successful read; after a failure, the text
                // from the previous bind stays. The current user's approval lives at
                // approvals/{userId}, so whether that document exists tells whether they approved.
                val approvalsRef = AppUtils2.getFirestore().document(
                    "global/maintenance/alerts/" +
                            stopReport.id + "/approvals/" + UalabeeUser.getInstance().userId
                )
                approvalsRef.get().addOnCompleteListener { task: Task<DocumentSnapshot?> ->
                    updateApprovalState(
                        stopReport, holder, context, task
                    )
                }
            }
            // Copied into a val so the click lambda captures the count loaded here; approveReport
            // later shows this value plus one.
            val loadedApprovalCount = approvalCount
            (holder as PlaceHolder).likesLayout.setOnClickListener { view: View? ->
                approveReport(
                    context, adapter, stopReport, holder,
                    loadedApprovalCount, view!!
                )
            }
        }

        /**
         * Sets the like icon and enabled state once the current user's approval lookup returns.
         * For the author's own report nothing changes, so the layout stays disabled from the bind
         * and authors can't approve their own reports.
         */
        private fun updateApprovalState(
            stopReport: UserReport, holder: RecyclerView.ViewHolder,
            context: Context, approvalsTask: Task<DocumentSnapshot?>
        ) {
            // The holder may show another report by now.
            if (holder.itemView.tag != stopReport.id) return
            if (stopReport.userId != UalabeeUser.getInstance().userId) {
                if (approvalsTask.isSuccessful && approvalsTask.result != null) {
                    // An existing approval colours the icon with colorPrimary and leaves the
                    // layout disabled, so a user approves only once. No approval enables the
                    // layout with a dimmed icon.
                    if (approvalsTask.result!!.exists()) {
                        (holder as PlaceHolder).likeIcon.setColorFilter(
                            ContextCompat.getColor(
                                context, R.color.colorPrimary
                            )
                        )
                    } else {
                        (holder as PlaceHolder).likeIcon.setColorFilter(
                            ContextCompat.getColor(
                                context, R.color.dim_text
                            )
                        )
                        holder.likesLayout.isEnabled = true
                    }
                } else {
                    (holder as PlaceHolder).likeIcon.setColorFilter(
                        ContextCompat.getColor(
                            context, R.color.dim_text
                        )
                    )
                    // A failed lookup is treated like no approval: the icon is dimmed and the
                    // layout enabled.
                    holder.likesLayout.isEnabled = true
                }
            }
        }

        /**
         * Logs validate_stop_report and writes the current user's approval after the version and
         * login checks; approvalCount is the count shown when the row was bound.
         */
        fun approveReport(context: Context, adapter: StopReportAdapter, stopReport: UserReport,
                          holder: RecyclerView.ViewHolder, approvalCount: Long, view: View) {
            // This check runs before the login check. When the app is out of date, the rating sheet is shown
            // under the tag "update_app_request" and nothing is written.
            if (!AppUtils.isAppVersionUpToDate()) {
                RateAppSheet
                    .newInstance()
                    .show((context as AppCompatActivity)
                        .supportFragmentManager, "update_app_request")
                return
            }
            if (!AppUtils2.isLoggedIn(context)) {
                AppUtils2.requestLogin(context, false, true)
                return
            }
            // Same analytics fields as the flag dialog, built again here because this path doesn't
            // go through the dialog.
            val bundle = Bundle()
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            bundle.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().birthdayTimestamp
            )
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putString("city_id", adapter.cityConfig.cityId.toString())
            bundle.putString("report_id", stopReport.id)
            bundle.putString("report_status_id", stopReport.statusId.toString())
            bundle.putString("report_status_name", stopReport.statusName)
            bundle.putString("report_status_reason", stopReport.reason)
            bundle.putString("report_duration", stopReport.duration)
            bundle.putString("report_type", stopReport.reportType)
            bundle.putString("report_user_nickname", stopReport.userNickname)
            bundle.putLong("report_creation_time", stopReport.createdAt)
            bundle.putString("report_option_value", stopReport.optionValue)
            bundle.putString("stop_code", adapter.stop.stopId)
            bundle.putString("stop_lat", adapter.stop.stopLat)
            bundle.putString("stop_lng", adapter.stop.stopLon)
            bundle.putString("stop_address", adapter.stop.stopName)
            val transportation = adapter.stop.transportType
            if (transportation != null) {
                bundle.putString("stop_transportation_type_name", transportation.name)
            }
            if (stopReport.transportTypeId != null) {
                bundle.putInt("stop_transportation_type_id", stopReport.transportTypeId!!)
            }
            AppUtils2.logEvent(context, "validate_stop_report", bundle)

            val approvalData: MutableMap<String, Any> = java.util.HashMap()
            approvalData["timestamp"] = FieldValue.serverTimestamp()
            approvalData["user_id"] = UalabeeUser.getInstance().userId
            approvalData["nickname"] = UalabeeUser.getInstance().nickname
            approvalData["display_name"] = UalabeeUser.getInstance().displayName
            approvalData["app_version"] = BuildConfig.VERSION_CODE
            // Unlike the flag documents, profile_picture is always present here, as an empty
            // string when the user has no photo.
            if (FirebaseAuth.getInstance().currentUser?.photoUrl != null) {
                approvalData["profile_picture"] = "${FirebaseAuth.getInstance().currentUser?.photoUrl}"
            } else {
                approvalData["profile_picture"] = ""
            }
            // Keyed by user id at the same path updateApprovalState reads, so after a successful
            // write a later bind finds the approval and keeps the control disabled.
            val approvalsRef = AppUtils2.getFirestore().document("global/maintenance/alerts/" +
                    stopReport.id + "/approvals/" + UalabeeUser.getInstance().userId)
            approvalsRef.set(approvalData).addOnCompleteListener { task: Task<Void?> ->
                onApprovalSaved(
                    holder, context, approvalCount, task
                )
            }
        }

        /**
         * The like button is disabled and the count is raised only when the write succeeded. A
         * failed write shows a toast and leaves the button enabled for another try.
         */
        private fun onApprovalSaved(holder: RecyclerView.ViewHolder,
                                    context: Context, approvalCount: Long, task: Task<*>?) {
            if (task?.isSuccessful != true) {
                Toast.makeText(context, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show()
                return
            }
            (holder as PlaceHolder)
                .likesLayout.isEnabled = false
            holder.likeIcon
                .setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary))
            // Shows the bound count plus one rather than reading it again; with 4 loaded, it shows
            // 5.
            holder.likesCount.text = "${approvalCount + 1}"
        }

        /**
         * Opens a full-screen viewer for the report picture with an overlay showing author, stop,
         * date and text; the like and flag buttons are hidden there.
         */
        fun showReportImages(context: Context, holder: RecyclerView.ViewHolder, stopReport: UserReport,
                             adapter: StopReportAdapter,
                             formattedStopReportCreatedAt: Spanned, view: View?) {
            // Inflated against the RecyclerView for layout parameters but not attached; the
            // ImageViewer takes it as its overlay.
            val reportImageViewerBinding = ReportDetailBinding.inflate(
                LayoutInflater.from(context),
                holder.itemView.parent as ViewGroup?, false
            )
            reportImageViewerBinding.likeButton.visibility = View.GONE
            reportImageViewerBinding.flagButton.visibility = View.GONE
            reportImageViewerBinding.nickname.text = stopReport.userNickname
            reportImageViewerBinding.stopName.text = adapter.stop.stopName
            reportImageViewerBinding.timeText.text = formattedStopReportCreatedAt
            // Holds at most one URL, the report picture. onBindViewHolder attaches this handler
            // only when that URL is non-empty and not "null".
            val urls: MutableList<String> = java.util.ArrayList()
            var imageUrl = stopReport.reportPictureUrl
            if (imageUrl != null) {
                urls.add(imageUrl)
            }
            // imageUrl is reused to hold the report text. The text view is made visible only for
            // non-empty text and otherwise keeps the visibility it was inflated with.
            imageUrl = stopReport.reportText
            if (imageUrl != null && imageUrl.isNotEmpty() && stopReport.reportText != null) {
                reportImageViewerBinding.reportText.visibility = View.VISIBLE
                reportImageViewerBinding.reportText.text = stopReport.reportText
            }

            reportImageViewerBinding.userPhoto.setImageURI(stopReport.userPhotoUrl)
            reportImageViewerBinding.userPhoto.setOnClickListener { v: View? ->
                openProfileScreen(context, adapter, stopReport, v!!)
            }
            reportImageViewerBinding.nickname.setOnClickListener { v: View? ->
                openProfileScreen(context, adapter, stopReport, v!!)
            }
            // The viewer uses a stroke_color background, turns on zooming and swipe-to-dismiss,
            // and leaves the status bar visible; show() returns the viewer that the close button
            // dismisses.
            val imageViewer = ImageViewer.Builder(context, urls).hideStatusBar(false).allowZooming(true).setBackgroundColorRes(R.color.stroke_color)
                .allowSwipeToDismiss(true).setOverlayView(reportImageViewerBinding.root).show()
            reportImageViewerBinding.closeButton.setOnClickListener { v: View? ->
                dismissImageViewer(imageViewer, v!!)
            }
        }

        /**
         * Same as openUserProfile: request code 13, with the city config and author id as extras,
         * and the context must be an AppCompatActivity.
         */
        fun openProfileScreen(context: Context, adapter: StopReportAdapter, stopReport: UserReport,
                              view: View) {
            val profileIntent = Intent(context, UserProfileActivity::class.java)
            profileIntent.putExtra("extra-config-ciudad", adapter.cityConfig)
            profileIntent.putExtra("extra-user-id", stopReport.userId)
            ActivityCompat.startActivityForResult(
                (context as AppCompatActivity), profileIntent,
                13, null
            )
        }
    }
}
