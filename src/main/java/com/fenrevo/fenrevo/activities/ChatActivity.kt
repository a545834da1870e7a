/*
 * A live chat over one Firestore messages collection. The collection is the city's
 * (cities/{city-id}/messages) or the one given in "custom-messages-path", which also switches the
 * adapter's scope from "city" to "alert". A snapshot listener, registered in onStart and removed
 * in onStop, rebuilds the whole list on every change. Sending adds a document and, once the add
 * succeeds, increments message_count on the parent document. Likes, deletes and reports write
 * straight to the message document, and the next snapshot brings the change back into the list.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.ChatAdapter
import app.databinding.ActivityChatBinding
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ChatMessage
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.util.Date

/**
 * A chat over a Firestore messages collection (MapsActivity request 19): the city's chat
 * (cities/{city-id}/messages) or, with custom-messages-path, a report's thread. Returns
 * extra-log-in when the user signed in from here.
 */
class ChatActivity : BaseActivity(), AppUtils2.ChatActions {
    private lateinit var binding: ActivityChatBinding
    private var cityConfig: ConfigCiudad? = null
    private var cityId: String? = null
    private lateinit var messagesPath: String
    /**
     * "city" by default, "alert" when a custom path is given. Passed to the adapter.
     */
    private var scope = "city"
    private val messages = ArrayList<ChatMessage>()
    private var adapter: ChatAdapter? = null
    private var registration: ListenerRegistration? = null
    private var quotedMessage: ChatMessage? = null
    /**
     * How many unread messages the caller reports. It is used only to position the list on the
     * first snapshot.
     */
    private var newMessagesCount = 0L
    /**
     * Cleared after the first non-empty snapshot, so later updates scroll to the newest message
     * instead.
     */
    private var firstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cityId = intent.getStringExtra("city-id")
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        newMessagesCount = intent.getLongExtra("new-messages-count", 0L)
        val customPath = intent.getStringExtra("custom-messages-path")
        if (customPath != null) scope = "alert"
        messagesPath = customPath ?: "cities/$cityId/messages"

        setSupportActionBar(binding.toolbarLayout.toolbar)
        // A custom title wins over the generic chat title.
        title = intent.getStringExtra("custom-title") ?: getString(R.string.chat)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // "from" records which button opened the chat, as the caller sends it in "from-buttom".
        AppUtils2.logEvent(this, "open_chat", Bundle().apply {
            putString("city_id", cityId)
            putString("from", intent.getStringExtra("from-buttom"))
        })

        // stackFromEnd keeps messages at the bottom of the screen, as a chat reads.
        binding.chatRecycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        // A non-numeric or missing city id reaches the adapter as -1.
        adapter = ChatAdapter(this, messages, cityId?.toIntOrNull() ?: -1, false, this, scope)
        binding.chatRecycler.adapter = adapter
        binding.sendButton.setOnClickListener { sendMessage() }
        // Tapping the quote banner drops the quote before sending.
        binding.quoteText.setOnClickListener {
            quotedMessage = null
            binding.quoteText.visibility = View.GONE
        }
    }

    /**
     * The listener lives only while the screen is visible. onStop removes it, and the next onStart
     * registers it again and gets a full snapshot.
     */
    override fun onStart() {
        super.onStart()
        registration = AppUtils2.getFirestore().collection(messagesPath)
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot == null) return@addSnapshotListener
                // Each snapshot holds the whole ordered collection, so the list is rebuilt rather
                // than patched.
                messages.clear()
                snapshot.documents.mapTo(messages) { toMessage(it) }
                adapter?.notifyDataSetChanged()
                // The return here keeps the coerceIn range below valid: it needs at least one
                // message.
                if (messages.isEmpty()) return@addSnapshotListener
                // On opening, the first unread message is shown; afterwards the newest.
                val position = if (firstLoad && newMessagesCount > 0)
                    (messages.size - newMessagesCount.toInt()).coerceIn(0, messages.size - 1) else messages.size - 1
                // Example: 30 messages and 5 new gives position 25, the first unread one. A count
                // of 50 gives -20, which is coerced to 0.
                firstLoad = false
                binding.chatRecycler.scrollToPosition(position)
            }
    }

    override fun onStop() {
        registration?.remove()
        registration = null
        super.onStop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun toMessage(doc: DocumentSnapshot): ChatMessage = toMessage(doc.data ?: emptyMap()).apply { uid = doc.id }

    @Suppress("UNCHECKED_CAST")
    private fun toMessage(data: Map<String, Any?>): ChatMessage = ChatMessage().apply {
        uid = data["uid"] as? String
        user_id = data["user_id"] as? String
        user_nickname = data["user_nickname"] as? String
        user_photo_url = data["user_photo_url"] as? String
        text = data["text"] as? String
        origin = data["origin"] as? String
        alert_id = data["alert_id"] as? String
        userTypeIcon = data["userTypeIcon"] as? String
        userTypeName = data["userTypeName"] as? String
        // Accepts a Date, a Firestore Timestamp or epoch milliseconds. Any other value leaves the
        // timestamp null.
        timestamp = when (val t = data["timestamp"]) {
            is Date -> t
            is com.google.firebase.Timestamp -> t.toDate()
            is Number -> Date(t.toLong())
            else -> null
        }
        likeCount = (data["likeCount"] as? Number)?.toLong() ?: 0L
        // lstLikes is copied into mutable HashMaps so onLikeToggled can filter and extend it.
        report_count = (data["report_count"] as? Number)?.toInt() ?: 0
        (data["lstLikes"] as? List<Map<String, Any>>)?.let { likes -> lstLikes = ArrayList(likes.map { HashMap(it) }) }
        (data["quoted_message"] as? Map<String, Any?>)?.let { quoted_message = toMessage(it) }
    }

    private fun sendMessage() {
        val text = binding.messageInput.text.toString().trim()
        // Blank or whitespace-only input sends nothing. The text stays in the box when the user is
        // asked to log in first.
        if (text.isEmpty()) return
        if (!AppUtils2.isLoggedIn(this)) {
            AppUtils2.showLoginDialog(this, false, true)
            return
        }
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val data = HashMap<String, Any?>()
        data["user_id"] = user.uid
        data["user_nickname"] = UalabeeUser.getInstance().nickname
        data["user_photo_url"] = user.photoUrl?.toString()
        data["text"] = text
        data["origin"] = "user"
        // The sender's device clock sets the timestamp, and the listener orders messages by it.
        data["timestamp"] = Date()
        data["likeCount"] = 0L
        data["report_count"] = 0
        data["lstLikes"] = ArrayList<Any>()
        // A quote keeps only four fields of the replied-to message, not its likes or its own
        // quote.
        quotedMessage?.let { quoted ->
            data["quoted_message"] = hashMapOf(
                "uid" to quoted.uid, "user_id" to quoted.user_id, "user_nickname" to quoted.user_nickname,
                "text" to quoted.text
            )
        }
        // The input and the quote are cleared before the write completes, so a failed write loses
        // the typed text.
        binding.messageInput.setText("")
        quotedMessage = null
        binding.quoteText.visibility = View.GONE
        // The parent's counter moves only after the message document has been added.
        AppUtils2.getFirestore().collection(messagesPath).add(data).addOnSuccessListener { countMessage() }
    }

    /** The parent document (the city, or the report) counts its messages: the map's chat badge reads it. */
    private fun countMessage() {
        // Example: "cities/7/messages" gives "cities/7". The trimEnd makes a trailing slash give
        // the same parent.
        val parent = AppUtils2.getFirestore().document(messagesPath.trimEnd('/').substringBeforeLast('/'))
        // A merge with increment creates message_count if it is missing and leaves the parent's
        // other fields untouched.
        parent.set(hashMapOf("message_count" to FieldValue.increment(1)), SetOptions.merge())
    }

    override fun onNicknameSelected(userId: String?, nickname: String?, photoUrl: String?, userTypeIcon: String?, userTypeName: String?) =
        openProfile(userId)

    override fun onAvatarSelected(userId: String?, nickname: String?, photoUrl: String?, userTypeIcon: String?, userTypeName: String?) =
        openProfile(userId)

    private fun openProfile(userId: String?) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-user-id", userId)
        // Request 13 has no handling in onActivityResult below.
        startActivityForResult(intent, 13)
    }

    /**
     * Only one quote is held at a time. A new reply replaces it.
     */
    override fun onReplySelected(message: ChatMessage) {
        quotedMessage = message
        binding.quoteText.text = "${message.user_nickname}: ${message.text}"
        binding.quoteText.visibility = View.VISIBLE
        binding.messageInput.requestFocus()
    }

    /**
     * Without a signed-in user or a message id nothing is written.
     */
    override fun onLikeToggled(message: ChatMessage) {
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val messageId = message.uid ?: return
        // Any earlier entry by this user is removed, then one entry with the message's current
        // like flag is appended. A user therefore has at most one entry, and toggling replaces it.
        val likes = ArrayList(message.lstLikes.filter { it["user_id"] != userId })
        likes.add(hashMapOf("user_id" to userId, "user_like" to message.like))
        message.lstLikes = likes
        // Writes the full likes list and the count the message already holds. The merge leaves the
        // other fields alone.
        AppUtils2.getFirestore().document("$messagesPath/$messageId")
            .set(hashMapOf("lstLikes" to likes, "likeCount" to message.likeCount), SetOptions.merge())
    }

    /** Own messages can be deleted; other users' messages can be reported. */
    override fun onMessageLongPressed(messageId: String?) {
        // The message is looked up in the current list. If a snapshot has removed it, nothing
        // happens.
        val message = messages.firstOrNull { it.uid == messageId } ?: return
        // A message with no user_id always counts as someone else's, so it can only be reported.
        val own = message.user_id != null && message.user_id == FirebaseAuth.getInstance().currentUser?.uid
        AlertDialog.Builder(this)
            .setMessage(if (own) R.string.chat_delete_message else R.string.chat_report_message)
            .setPositiveButton(R.string.ok) { _, _ ->
                val doc = AppUtils2.getFirestore().document("$messagesPath/$messageId")
                // The owner's confirm deletes the document. Anyone else's increments report_count.
                if (own) doc.delete()
                else doc.set(hashMapOf("report_count" to FieldValue.increment(1)), SetOptions.merge())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * A message without a quote scrolls to itself. Nothing happens when the quoted message is not
     * in the list.
     */
    override fun onQuoteSelected(message: ChatMessage) {
        val quoted = message.quoted_message ?: message
        val position = messages.indexOfFirst { it.uid == quoted.uid }
        if (position >= 0) binding.chatRecycler.smoothScrollToPosition(position)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 3 is the login screen: the map refreshes the profile when it hears of it.
        if (requestCode == 3 && AppUtils2.isLoggedIn(this)) {
            // Only sets the result; the screen stays open so the user can keep chatting.
            setResult(RESULT_OK, Intent().putExtra("extra-log-in", true))
        }
    }

    /**
     * The up arrow closes the screen like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
