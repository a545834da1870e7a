/*
 * Lists survey entries held as string-keyed maps, each showing a name, an icon loaded through
 * Fresco and a count. The entry whose "id" equals the selected id is shown in the selected color.
 * The data, selected id and color are stored in companion fields on construction, so every
 * instance reads the values of the most recently built adapter. Taps go through onSurveyClick to
 * the optional listener with the position and the whole map.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.SurveyItemBinding
import app.util.AppUtils2
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import java.util.ArrayList
import java.util.HashMap

class SurveyAdapter(myDataset: ArrayList<HashMap<String, Any>>, id: String?, color: Int, private val listener: AppUtils2.ItemClickListener?) : RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder>() {
    class SurveyViewHolder(binding: SurveyItemBinding) : RecyclerView.ViewHolder(binding.root) {
        var binding: SurveyItemBinding
        val defaultNameColors = binding.surveyName.textColors

        init {
            this.binding = binding
        }
    }

    companion object {
        var surveys: ArrayList<HashMap<String, Any>> = ArrayList<HashMap<String, Any>>()
        var selectedId: String? = null
        var selectedColor = 0
    }

    init {
        surveys = myDataset
        selectedId = id
        selectedColor = color
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyViewHolder {
        val binding: SurveyItemBinding = SurveyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SurveyViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return surveys.size
    }

    override fun onBindViewHolder(surveyViewHolder: SurveyViewHolder, i: Int) {
        bindSurvey(surveyViewHolder, i)
    }

    fun bindSurvey(surveyViewHolder: SurveyViewHolder, i: Int) {
        val survey: HashMap<String, Any> = surveys.get(i)
        // The color is reset first so a recycled row does not keep the highlight. The comparison
        // uses equals, so a stored id that is not a String never matches.
        surveyViewHolder.binding.surveyName.setTextColor(surveyViewHolder.defaultNameColors)
        if (survey.containsKey("id")) {
            if (selectedId == survey.get("id")) {
                surveyViewHolder.binding.surveyName.setTextColor(selectedColor)
            }
        }
        // Only the "name_es" field is used for the label. Without it the label is cleared.
        if (survey.containsKey("name_es")) {
            surveyViewHolder.binding.surveyName.setText(survey.get("name_es").toString())
        } else {
            surveyViewHolder.binding.surveyName.setText("")
        }
        // A missing icon key clears the controller, so a recycled row does not show the previous
        // entry's icon.
        if (survey.containsKey("icon")) {
            surveyViewHolder.binding.surveyIcon.setController(
                    Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromUri(survey.get("icon").toString())).setAutoPlayAnimations(true).build()
            )
        } else {
            surveyViewHolder.binding.surveyIcon.setController(null)
        }
        // A missing count shows "0", and any stored value is shown through toString, so an Int 3
        // shows as "3".
        surveyViewHolder.binding.surveyCount.setText(if (survey.containsKey("count")) survey.get("count").toString() else "0")
        surveyViewHolder.binding.getRoot().setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onSurveyClick(this@SurveyAdapter, i, survey, view)
            }
        })
    }

    /**
     * Prints the clicked view to standard output before forwarding the position and map to the
     * listener.
     */
    private fun onSurveyClick(surveyAdapter: SurveyAdapter, i: Int, survey: HashMap<String, Any>, view: View?) {
        println("v = $view");
        val itemClickListener: AppUtils2.ItemClickListener? = surveyAdapter.listener
        if (itemClickListener != null) {
            itemClickListener.onItemClick(i, survey)
        }

    }
}
