/*
 * Shows NotificationEntity messages in rows built from the MessageItemBinding layout binding. Each
 * bind sets the title, content and icon, makes the title bold for unread messages, and forwards a
 * tap on the row to the listener given to the constructor.
 */
package app.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.MessageItemBinding
import app.util.AppUtils2
import entities.NotificationEntity

/** The inbox messages of MessagesActivity; unread ones show their title in bold. */
class MessageAdapter(
    private var items: List<NotificationEntity?>?,
    private val listener: AppUtils2.OnMessageClickListener
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    class MessageViewHolder(val binding: MessageItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Only swaps the list; the caller must notify the adapter afterwards for the rows to refresh.
     */
    fun setItems(items: List<NotificationEntity?>?) {
        this.items = items
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder =
        MessageViewHolder(MessageItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // A null entry returns before any binding; getItemCount still counts null entries, so such
        // rows take a slot.
        val message = items?.get(position) ?: return
        holder.binding.messageTitle.text = message.title
        holder.binding.messageTitle.setTypeface(null, if (message.read) Typeface.NORMAL else Typeface.BOLD)
        holder.binding.messageContent.text = message.content
        // The icon is used when present, and the image only when the icon is null.
        holder.binding.messageIcon.setImageURI(message.icon ?: message.image)
        holder.binding.root.setOnClickListener { listener.onMessageClick(message) }
    }
}
