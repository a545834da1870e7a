/*
 * Shows missions in a RecyclerView, one ProgressButtonBinding row per mission, grouped under
 * campaign headers. onCreateViewHolder inflates the row, and onBindViewHolder fills it from the
 * missions list: header visibility and margin, button state and colour, and progress. Taps on
 * Claim or Start go to the injected ItemClickListener with the position and mission; a claimed
 * mission only shows a toast.
 */
package app.adapters

import android.content.res.ColorStateList
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.ProgressButtonBinding
import app.util.AppUtils2
import com.google.android.material.button.MaterialButton
import com.fenrevo.fenrevo.objects.Mission

class MissionAdapter(
    missions: ArrayList<Mission>,
    private val onClickListener: AppUtils2.ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    /**
     * This is the same list object passed to the constructor (assigned in init), so the caller and
     * onBindViewHolder share it, and getItemCount reads its current size.
     */
    private val missions: ArrayList<Mission>

    /**
     * subtitle is the campaign header block, and its parent must be a LinearLayout because
     * onBindViewHolder casts its layout params to LinearLayout.LayoutParams.
     */
    class MissionViewHolder(val binding: ProgressButtonBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var subtitle: LinearLayout = binding.btnulwidth
        var campaignName: TextView = binding.btnActivity
        var title: TextView=binding.btnText
        var rewardScore: TextView = binding.btnMessage
        var progressBar: ProgressBar = binding.btnLoading
        var progressText: TextView = binding.btnulspace
        var startButton: MaterialButton = binding.btnulbuttom

    }

    override fun getItemCount(): Int {
        return missions.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MissionViewHolder

        // The first row gets an 18dp top margin and every other row 60dp, both converted by
        // AppUtils2.dpToPx, and both branches write the params back so a recycled holder never
        // keeps another row's margin.
        if (position == 0) {
            val margin = AppUtils2.dpToPx(18f, holder.itemView.context)
            val params: LinearLayout.LayoutParams = viewHolder.subtitle.layoutParams as LinearLayout.LayoutParams
            params.topMargin = margin
            viewHolder.subtitle.layoutParams = params
        } else {
            val margin = AppUtils2.dpToPx(60f, holder.itemView.context)
            val params: LinearLayout.LayoutParams = viewHolder.subtitle.layoutParams as LinearLayout.LayoutParams
            params.topMargin = margin
            viewHolder.subtitle.layoutParams = params
        }

        val mission = missions[position]
        viewHolder.subtitle.visibility = View.VISIBLE
        // The campaign header is shown only where the campaign changes
        if (position != 0 && (position <= 0 || mission.campaign_id.equals(
                missions[position - 1].campaign_id
            ))
        ) {
            // For example, campaign ids [A, A, B] show headers only at positions 0 and 2.
            viewHolder.subtitle.visibility = View.GONE
        } else {
            viewHolder.subtitle.visibility = View.VISIBLE
            viewHolder.campaignName.text = mission.campaign_name
        }
        viewHolder.title.text = mission.title
        viewHolder.rewardScore.text = holder.itemView.context.resources.getString(
            R.string.rewardPoints,
            mission.reward_points
        )
        // Claimed is checked first, so a claimed mission shows Claimed even if its progress is
        // below the target.
        if (mission.claimed) {
            // This writes into the mission held in the shared list, so the bar and text below show
            // it as complete, e.g. 3 of 10 becomes 10 of 10.
            mission.current_progress_value = mission.completed_value
            viewHolder.startButton.backgroundTintList = ColorStateList.valueOf(
                holder.itemView.context.resources.getColor(R.color.neutral250)
            )
            // Assigning paintFlags replaces every flag, which is why the other branches reset it
            // to 0 for recycled holders.
            viewHolder.title.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            viewHolder.startButton.text = holder.itemView.context.getString(R.string.Claimed)
            viewHolder.startButton.setOnClickListener { Toast.makeText(
                holder.itemView.context,
                R.string.rewardAlreadyClaimed,
                Toast.LENGTH_SHORT
            ).show() }
        } else if (mission.current_progress_value >= mission.completed_value) {
            // Reached when progress meets or passes the target, e.g. 12 against 10.
            viewHolder.startButton.backgroundTintList = ColorStateList.valueOf(
                holder.itemView.context.resources.getColor(R.color.ride_green_color)
            )
            viewHolder.title.paintFlags = 0
            viewHolder.startButton.text = holder.itemView.context.getString(R.string.Claim)
            viewHolder.startButton.setOnClickListener { onClickListener.onItemClick(position, mission) }
        } else {
            viewHolder.startButton.text = holder.itemView.context.getString(R.string.Start)
            viewHolder.title.paintFlags = 0
            viewHolder.startButton.backgroundTintList = ColorStateList.valueOf(
                holder.itemView.context.resources.getColor(R.color.blue_main)
            )
            viewHolder.startButton.setOnClickListener { onClickListener.onItemClick(position, mission) }
        }
        // max is set before progress so that the progress value is clamped against this mission's
        // target, not the previous row's max.
        viewHolder.progressBar.max = mission.completed_value
        viewHolder.progressBar.progress = mission.current_progress_value
        viewHolder.progressText.text = holder.itemView.context.resources.getString(
            R.string.mission_current_progress,
            mission.current_progress_value,
            mission.completed_value
        )
    }

    /**
     * viewType is ignored, and each row is inflated without attaching so RecyclerView can add it
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding =
            ProgressButtonBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MissionViewHolder(binding)
    }

    init {
        this.missions = missions
    }
}
