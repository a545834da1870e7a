/*
 * Reads every document of /global/maintenance/action_types once, when the screen is created. It
 * turns each into an ActionType, sorts them by score from highest to lowest, and shows them
 * through an inner adapter that reads the shared `actions` list. The spinner is hidden when the
 * read finishes, whether it succeeded or not. After a failed read the list stays empty.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.MessageItemBinding
import app.databinding.ScreenListBinding
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ActionType

/** How points are earned: each action of /global/maintenance/action_types with its score. */
class RulesActivity : BaseActivity() {
    private lateinit var binding: ScreenListBinding
    /**
     * Filled once by the Firestore callback and read by ActionAdapter by position.
     */
    private val actions = ArrayList<ActionType>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbarLayout.toolbar)
        setTitle(R.string.points_title_menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        // Set before the read, so the list is empty until the callback fills `actions`.
        binding.recyclerView.adapter = ActionAdapter()
        binding.progressBar.visibility = View.VISIBLE
        // A one-time get with no listener, so later changes show only when the screen is opened
        // again.
        AppUtils2.getFirestore().collection("/global/maintenance/action_types").get().addOnCompleteListener { task ->
            binding.progressBar.visibility = View.GONE
            // mapTo appends one ActionType per document into `actions`; on failure nothing is
            // added.
            if (task.isSuccessful) task.result.documents.mapTo(actions) { ActionType(it) }
            // For example, scores 5, 20 and 10 are shown as 20, 10, 5.
            actions.sortByDescending { it.score }
            binding.recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    private inner class ActionAdapter : RecyclerView.Adapter<ActionAdapter.Holder>() {
        inner class Holder(val binding: MessageItemBinding) : RecyclerView.ViewHolder(binding.root)

        override fun getItemCount() = actions.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(MessageItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val action = actions[position]
            holder.binding.messageIcon.visibility = View.GONE
            // For example, an action named "Report" with score 10 reads "Report: +10 " followed by
            // the points string.
            holder.binding.messageTitle.text = "${action.name}: +${action.score} ${getString(R.string.points)}"
            holder.binding.messageContent.text = action.description
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
