/*
 * Lists the steps of a route as timeline rows, turning each Step's relativeDirection into
 * localized instruction text and a matching icon. onBindViewHolder first picks the row's timeline
 * decoration by position, then runs two separate when blocks over relativeDirection, one for the
 * text and one for the icon. The private helpers map direction and exit codes to string resources
 * and fall back to "???". Each helper dereferences context with !!, so it needs a non-null
 * Context, which bind takes from the item view.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.R
import app.databinding.StepItemBinding
import com.fenrevo.fenrevo.objects.Step

class StepAdapter(private val steps: ArrayList<Step>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object


    /**
     * Maps the eight compass codes to localized names, and any other value, including null, yields
     * "???". Only DEPART steps use it.
     */
    private fun getAbsoluteDirectionName(direction: String?, context: Context?): String {
        return when (direction) {
            "NORTHEAST" -> context!!.getString(R.string.absolute_directions_NORTHEAST)
            "NORTHWEST" -> context!!.getString(R.string.absolute_directions_NORTHWEST)
            "EAST" -> context!!.getString(R.string.absolute_directions_EAST)
            "WEST" -> context!!.getString(R.string.absolute_directions_WEST)
            "NORTH" -> context!!.getString(R.string.absolute_directions_NORTH)
            "SOUTH" -> context!!.getString(R.string.absolute_directions_SOUTH)
            "SOUTHEAST" -> context!!.getString(R.string.absolute_directions_SOUTHEAST)
            "SOUTHWEST" -> context!!.getString(R.string.absolute_directions_SOUTHWEST)
            else -> "???"
        }
    }

    /**
     * Folds the HARD_ and SLIGHTLY_ variants into the plain left or right word, because the hard
     * or slight wording comes from the template chosen in onBindViewHolder; e.g. SLIGHTLY_RIGHT
     * puts the RIGHT word inside the slight-turn template.
     */
    private fun getRelativeDirectionName(direction: String?, context: Context?): String {

        return when (direction) {
            "LEFT", "HARD_LEFT", "SLIGHTLY_LEFT" -> context!!.getString(R.string.relative_directions_LEFT)
            "RIGHT", "HARD_RIGHT", "SLIGHTLY_RIGHT" -> context!!.getString(R.string.relative_directions_RIGHT)
            else -> "???"
        }
    }

    /**
     * Takes the exit as text and covers exits 1 to 6; "0", "7" or non-numeric text gives "???".
     */
    private fun getExitName(exit: String, context: Context?): String {
        return when (exit) {
            "1" -> context!!.getString(R.string.onTrip_firstExit)
            "2" -> context!!.getString(R.string.onTrip_secondExit)
            "3" -> context!!.getString(R.string.onTrip_thirdExit)
            "4" -> context!!.getString(R.string.onTrip_fourthExit)
            "5" -> context!!.getString(R.string.onTrip_fifthExit)
            "6" -> context!!.getString(R.string.onTrip_sixthExit)
            else -> "???"
        }
    }

    class StepViewHolder(val binding: StepItemBinding) : ViewHolder(binding.root) {
        var stepText: TextView = binding.stepTv
        var vehicleContainer: ConstraintLayout = binding.vehicleContainer
        var middleVerticalBar: View = binding.middleVerticalBar
        var endVerticalBar: ConstraintLayout = binding.firVerticalBarEnd
        var stepIcon: ImageView = binding.tripStepIcon
    }


    /**
     * Reads the constructor list directly, and the adapter offers no method to replace it.
     */
    override fun getItemCount(): Int {
        return steps.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewHolder = holder as StepViewHolder
        val step = steps[position]
        val context = holder.itemView.context

        viewHolder.stepText.text = step.streetName

        // Vehicle marker on the first step, end marker on the last one
        if (position == 0) {
            // Position 0 is tested before the last position, so a one-step list shows only the
            // vehicle marker and no end marker.
            viewHolder.vehicleContainer.visibility = View.VISIBLE
            viewHolder.middleVerticalBar.visibility = View.GONE
            viewHolder.endVerticalBar.visibility = View.GONE
        } else if (position == steps.size - 1) {
            viewHolder.endVerticalBar.visibility = View.VISIBLE
            viewHolder.vehicleContainer.visibility = View.GONE
            viewHolder.middleVerticalBar.visibility = View.VISIBLE

            // setMargins takes raw pixels, not dp, so this 25 pixel bottom gap on the last row
            // changes size with screen density.
            val params = viewHolder.middleVerticalBar.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(
                0,
                0,
                0,
                25
            )
            viewHolder.middleVerticalBar.layoutParams = params


        } else {
            viewHolder.vehicleContainer.visibility = View.GONE
            viewHolder.middleVerticalBar.visibility = View.VISIBLE
            viewHolder.endVerticalBar.visibility = View.GONE

            // Middle rows reset the margin to 0 because a holder recycled from the last row would
            // otherwise keep its 25 pixel gap.
            val params = viewHolder.middleVerticalBar.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            viewHolder.middleVerticalBar.layoutParams = params
        }

        viewHolder.stepIcon.setImageResource(R.mipmap.ic_step_turn_left_round)

        // Each branch replaces the text with a template that wraps streetName; e.g.
        // CIRCLE_CLOCKWISE with exit 2 fills onTrip_circleClockwiseExit with the second-exit
        // string and the street name. An unknown direction shows "???" rather than the bare street
        // name.
        when(step.relativeDirection){
            "UTURN_LEFT"->{ viewHolder.stepText.text=context.getString(R.string.onTrip_instruction_uturn_left,step.streetName) }
            "UTURN_RIGHT"->{ viewHolder.stepText.text=context.getString(R.string.onTrip_instruction_uturn_right,step.streetName) }
            "CIRCLE_COUNTERCLOCKWISE"->{ viewHolder.stepText. text=context.getString(R.string.onTrip_circleCounterClockExit,getExitName(step.exit.toString(),context),step.streetName) }
            "CIRCLE_CLOCKWISE"->{ viewHolder.stepText.text=context.getString(R.string.onTrip_circleClockwiseExit,getExitName(step.exit.toString(),context),step.streetName) }
            "HARD_RIGHT","HARD_LEFT"->{ viewHolder.stepText.text=context.getString(R.string.onTrip_instruction_turn_hard,getRelativeDirectionName(step.relativeDirection,context),step.streetName) }
            "SLIGHTLY_RIGHT","SLIGHTLY_LEFT"->{ viewHolder.stepText.text=context.getString(R.string.onTrip_instruction_turn_slight,getRelativeDirectionName(step.relativeDirection,context),step.streetName) }
            "LEFT","RIGHT"->{ viewHolder.stepText.text=context.getString(R.string.onTrip_instruction_turn_normal,getRelativeDirectionName(step.relativeDirection,context),step.streetName) }
            "CONTINUE"->{
                viewHolder.stepText.text=context.getString(R.string.onTrip_instruction_continue,step.streetName)
            }
            "DEPART"->{

                // DEPART is the only case that reads absoluteDirection.
                viewHolder.stepText.text=context.getString(R.string.onTrip_instruction_departFrom,getAbsoluteDirectionName(step.absoluteDirection,context),step.streetName)
            }
            else -> {
                viewHolder.stepText.text = "???"
            }
        }


        // Kept apart from the text mapping: the HARD and SLIGHTLY pairs share one text branch but
        // are matched one by one here, and every unmatched direction, including CONTINUE and
        // DEPART, gets the continue icon.
        when(step.relativeDirection){
            "UTURN_LEFT"->{ viewHolder.stepIcon.setImageResource(R.mipmap.ic_uturn_left_round) }
            "UTURN_RIGHT"->{ viewHolder.stepIcon.setImageResource(R.mipmap.ic_uturn_right_round) }
            "CIRCLE_COUNTERCLOCKWISE"->{ viewHolder.stepIcon.setImageResource(R.mipmap.ic_counter_clock_wise) }
            "CIRCLE_CLOCKWISE"->{ viewHolder.stepIcon.setImageResource(R.mipmap.ic_clock_wise) }
            "HARD_RIGHT"->{  viewHolder.stepIcon.setImageResource(R.mipmap.ic_step_turn_hard_right_round)}
            "HARD_LEFT"->{  viewHolder.stepIcon.setImageResource(R.mipmap.ic_step_turn_left_round) }
            "SLIGHTLY_RIGHT"->{ viewHolder.stepIcon.setImageResource(R.mipmap.ic_slightly_right_round) }
            "SLIGHTLY_LEFT"->{  viewHolder.stepIcon.setImageResource(R.mipmap.ic_slightly_left_round) }
            "LEFT"->{  viewHolder.stepIcon.setImageResource(R.mipmap.ic_step_turn_left_round) }
            "RIGHT"->{  viewHolder.stepIcon.setImageResource(R.mipmap.ic_step_turn_right_round) }

            else->{ viewHolder.stepIcon.setImageResource(R.mipmap.ic_continue_round) }
        }

    }

    /**
     * viewType is not used, so every step row inflates the same StepItemBinding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val binding =
            StepItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StepViewHolder(binding)
    }


}
