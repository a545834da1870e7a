/*
 * Collects a birthday and a gender, then saves them together in one merge write to users/{uid}.
 * Two rows in a small adapter open a date picker and a single-choice dialog. Each pick updates a
 * field and calls updateButton, which enables saving only when both are set and redraws the rows.
 * After a successful write the shared UalabeeUser instance and its user properties get the same
 * values and the screen closes; on failure the button is enabled again for another try.
 */
package com.fenrevo.fenrevo.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.MessageItemBinding
import app.databinding.ScreenListBinding
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import java.text.DateFormat
import java.util.Calendar

/**
 * Asks for the birthday and gender the profile lacks (the map opens it while the stored birthday is
 * unset or too recent). They are kept in users/{uid} as UalabeeUser reads them: gender and
 * birthday.long_value.
 */
class CompleteProfileActivity : BaseActivity() {
    private lateinit var binding: ScreenListBinding
    private var cityId: String? = null
    /**
     * 0 means no birthday picked yet. It always starts unset, so saving needs a new pick.
     */
    private var birthday: Long = 0L
    /**
     * Starts from the stored gender, so a known gender is preselected.
     */
    private var gender: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cityId = intent.getStringExtra("city-id")
        gender = UalabeeUser.getInstance().gender

        setSupportActionBar(binding.toolbarLayout.toolbar)
        setTitle(R.string.complete_profile_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = FieldAdapter()
        binding.actionButton.setText(R.string.profile_save)
        binding.actionButton.visibility = View.VISIBLE
        binding.actionButton.setOnClickListener { save() }
        // Sets the button's starting state. With birthday 0 it starts disabled.
        updateButton()
    }

    private fun updateButton() {
        // Both fields are required. The adapter is redrawn here too, so every pick shows in its
        // row.
        binding.actionButton.isEnabled = birthday != 0L && gender != null
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun pickBirthday() {
        val calendar = Calendar.getInstance()
        // With no birthday yet, the picker opens 25 years before today.
        if (birthday != 0L) calendar.timeInMillis = birthday else calendar.add(Calendar.YEAR, -25)
        DatePickerDialog(this, { _, year, month, day ->
            val picked = Calendar.getInstance()
            // clear() zeroes the time of day: picking 1990-03-05 stores local midnight of that
            // date in milliseconds.
            picked.clear()
            picked.set(year, month, day)
            birthday = picked.timeInMillis
            updateButton()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun pickGender() {
        // Values and display names are parallel arrays. indexOf gives -1 for an unset gender, so
        // no item is preselected.
        val values = resources.getStringArray(R.array.profile_gender_values)
        AlertDialog.Builder(this)
            .setTitle(R.string.profile_gender)
            .setSingleChoiceItems(R.array.profile_gender_names, values.indexOf(gender)) { dialog, which ->
                gender = values[which]
                updateButton()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Without a signed-in user nothing is saved and the screen stays.
     */
    private fun save() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val data = HashMap<String, Any?>()
        data["gender"] = gender
        // Stored as birthday.long_value, the nested form the profile is read from.
        data["birthday"] = hashMapOf("long_value" to birthday)
        // Disabled during the write so a second tap can't start another one.
        binding.actionButton.isEnabled = false
        // Merge keeps the document's other fields.
        AppUtils2.getFirestore().document("users/$uid").set(data, SetOptions.merge()).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The local profile changes only after the server write succeeds.
                val user = UalabeeUser.getInstance()
                user.setBirthdayTimestamp(birthday)
                user.setGender(gender)
                user.setUserProperty(this, "user_birthday_timestamp", birthday.toString())
                user.setUserProperty(this, "user_gender", gender)
                finish()
            } else {
                binding.actionButton.isEnabled = true
            }
        }
    }

    private inner class FieldAdapter : RecyclerView.Adapter<FieldAdapter.Holder>() {
        inner class Holder(val binding: MessageItemBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * Fixed two rows: position 0 is the birthday and position 1 the gender.
         */
        override fun getItemCount() = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(MessageItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.binding.messageIcon.visibility = View.GONE
            if (position == 0) {
                holder.binding.messageTitle.setText(R.string.profile_birthday)
                holder.binding.messageContent.text =
                    if (birthday != 0L) DateFormat.getDateInstance().format(birthday) else ""
                holder.binding.root.setOnClickListener { pickBirthday() }
            } else {
                val values = resources.getStringArray(R.array.profile_gender_values)
                val index = values.indexOf(gender)
                holder.binding.messageTitle.setText(R.string.profile_gender)
                holder.binding.messageContent.text =
                    if (index >= 0) resources.getStringArray(R.array.profile_gender_names)[index] else ""
                holder.binding.root.setOnClickListener { pickGender() }
            }
        }
    }

    /**
     * The up arrow closes without saving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
