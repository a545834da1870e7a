/*
 * Shows ranking entries with photo, nickname, level, score and podium place, and passes a tapped
 * entry to a RankingClickListener. setRankings swaps the backing list without any notify call, so
 * the caller must refresh the adapter itself. Taps go through the companion function
 * onRankingClick, which forwards only the Ranking object.
 */
package app.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ImageTextListItemBinding
import app.util.AppUtils2.RankingClickListener
import com.fenrevo.fenrevo.objects.Ranking

class RankingAdapter(myDataset: ArrayList<Ranking>, private val onRankingClicked: RankingClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds the same list object that was passed in, not a copy.
         */
        private var rankings: ArrayList<Ranking> = myDataset

    inner class RankingViewHolder(val binding: ImageTextListItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {

        // create a new view
        val binding =
                ImageTextListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return RankingViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindRanking(holder as RankingViewHolder, position)
    }

    fun bindRanking(holder: RankingViewHolder, position: Int) {
        val ranking = rankings[position]
        holder.binding.photoView.setImageURI(ranking.photoUrl)
        holder.binding.titleText.text = ranking.nickname
        // Color.parseColor throws IllegalArgumentException when levelColor is not a color string
        // it can read, such as "#RRGGBB".
        holder.binding.icon.setColorFilter(Color.parseColor(ranking.levelColor))
        holder.binding.subtitleText.text = ranking.levelName
        holder.binding.valueText.text = ranking.score.toString()
        // The podium value is shown followed by a space and a degree sign.
        holder.binding.captionText.text = "${ranking.podium} °"
        holder.binding.root.setOnClickListener{v: View? -> onRankingClick(this, ranking, v)}
    }

    fun setRankings(rankings: ArrayList<Ranking>) {
        this.rankings = rankings
    }

    override fun getItemCount(): Int = rankings.size

    companion object {
        fun onRankingClick(adapter: RankingAdapter, ranking: Ranking, v: View?) {
            adapter.onRankingClicked.onRankingClick(ranking)
        }
    }
}
