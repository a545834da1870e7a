/*
 * Renders a chat's messages in a RecyclerView with four row types: the current user's own messages
 * (0), other users' messages (1), alert cards for two system nicknames (2) and bot messages with
 * empty text (3). getItemViewType picks the type, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills each holder. It groups consecutive messages from one sender sent
 * within 10 minutes, so repeated names, avatars and padding collapse. Taps, long presses, replies,
 * quotes and likes go to the ChatActions listener, while alert taps fetch the alert and hand it to
 * AlertCompleteListener. State shared across binds is the caller's message list,
 * lastAnimatedPosition for one-time fade-ins, and each message's animate flag, which the highlight
 * flash clears.
 */
package app.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.ChatMessage;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.varunest.sparkbutton.SparkButton;

import java.util.Objects;

import app.text.TextLinker;
import app.format.DateFormatter;
import app.util.AppUtils;
import app.util.AppUtils2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Adapter para mostrar los mensajes del chat usuario a usuario
 */
public class ChatAdapter extends RecyclerView.Adapter {
    /**
     * Each ChatAdapter keeps its own caller's list reference, not a copy, so outside changes to
     * that list show up here.
     */
    ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Used for resources, animations and dialogs. It is package-private so AlertCompleteListener
     * can build its dialog from it, together with groupId.
     */
    final Context context;
    /**
     * Receives the actions the rows produce: nickname and avatar taps, replies, likes, quote taps
     * and long presses.
     */
    final AppUtils2.ChatActions listener;
    /**
     * Only the value "city" turns on the like button and counter for other users' messages; any
     * other value hides both.
     */
    private final String scope;
    /**
     * AlertCompleteListener turns this into a string and passes it to AlertDetailsDialog.
     */
    int groupId;
    /**
     * When true, toggleLike returns at once so likes cannot change; the other actions are not
     * gated by it.
     */
    private final Boolean readOnly;
    private final TextLinker textFormatter;
    /**
     * Highest position that has played the fade-in. It starts at -1 so that position 0 animates on
     * its first bind.
     */
    private int lastAnimatedPosition = -1;

    public ChatAdapter(Context context, ArrayList<ChatMessage> messages, int groupId, boolean readOnly, AppUtils2.ChatActions commander, String scope) {
        this.context = context;
        this.readOnly = readOnly;
        this.groupId = groupId;
        this.messages = messages;
        this.listener = commander;
        this.scope = scope;

        // Obtained once here and reused on every bind for bot text, one fixed user's text and
        // alert text.
        textFormatter = TextLinker.getInstance(context);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops the fade-in started by animateItemEntrance when a row leaves the window, so a
        // recycled view does not resume a half-finished fade. Each cast must match the holder
        // class that onCreateViewHolder creates for that type, or a ClassCastException follows.
        switch (holder.getItemViewType()) {
            case 0:
                ((SelfMessageHolder) holder).cancelAnimation();
                break;
            // default sits among the cases but only catches types other than 0, 2 and 3, and
            // getItemViewType only ever yields 1 besides those.
            default:
                ((OtherMessageHolder) holder).cancelAnimation();
                break;
            case 2:
                ((AlertHolder) holder).cancelAnimation();
                break;
            case 3:
                ((EmptyTextHolder) holder).cancelAnimation();
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    /**
     * Obtiene el tipo de vista para asignar al crear el item
     *
     * @param position: posición en la lista del item
     * @return entero con el view type
     */
    @Override
    public int getItemViewType(int position) {
        // The order of checks decides the type: the two system nicknames win even over the current
        // user's own id, so such a message is always an alert row. Example: a message from another
        // user with origin "bot" and empty text gives 3; the same message with text gives 1.
        try {
            if (messages.get(position).getUser_nickname().equals("transitnews") || messages.get(position).getUser_nickname().equals("transithub")) {
                return 2;
            } else if (messages.get(position).getUser_id().equals(UalabeeUser.getInstance().getUserId())) {
                // If the current user is the sender of the message
                return 0;
            } else if (!messages.get(position).getUser_id().equals(UalabeeUser.getInstance().getUserId()))
            // If some other user sent the message
            {
                // Objects.requireNonNull throws on null text, and the catch below turns that into
                // type 1.
                if (messages.get(position).getOrigin().equals("bot") && Objects.requireNonNull(messages.get(position).getText()).isEmpty()) {
                    return 3;
                } else {
                    return 1;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null nickname, user id or origin, is printed, reported to
            // Crashlytics and falls through to type 1, so the row renders as another user's
            // message.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ChatMessage message = messages.get(position);
        // cálculo de densidades sólo una vez
        final float dpScale = context.getResources().getDisplayMetrics().density;

        // Arrow cases do not fall through. Every branch resets each view it may change, because
        // holders are recycled and keep whatever their last bind set.
        switch (holder.getItemViewType()) {
            case 0 -> { // Mi burbuja
                SelfMessageHolder smh = (SelfMessageHolder) holder;
                // Converts dp to pixels, rounded to the nearest. With density 2.0, 5dp gives
                // (int)(10.5)=10 px and 10dp gives (int)(20.5)=20 px; with density 1.5 they give 8
                // and 15.
                int pad = (int)(5 * dpScale + .5f);
                int vert = (int)(10 * dpScale + .5f);
                // The default padding is applied first, so a recycled row drops any bottom padding
                // it kept from being the last item.
                smh.itemLayout.setPadding(pad, vert, pad, 0);
                if (position != 0) {
                    // Own messages use the same 10-minute grouping, but only padding changes.
                    // Bottom padding is added just on the last list item, and position 0 always
                    // keeps a bottom padding of 0. A null timestamp on either message skips the
                    // grouping.
                    if (message.getUser_id().equals(messages.get(position-1).getUser_id()) && message.getTimestamp() != null && messages.get(position-1).getTimestamp() != null
                            && message.getTimestamp().getTime() - messages.get(position-1).getTimestamp().getTime() <= 10*60*1000) {
                        smh.itemLayout.setPadding(pad, vert, pad, position == messages.size()-1 ? vert : 0);
                    } else if (position == messages.size()-1) {
                        smh.itemLayout.setPadding(pad, vert, pad, vert);
                    }
                }

                // --- Cita / respuesta -----------------------------------------------------
                if (message.getQuoted_message() != null) {
                    // The quote box shows the quoted message's text and nickname, and the nickname
                    // becomes R.string.tu when the quoted author is the current user. Tapping the
                    // bubble then sends the message that contains the quote, not the quoted one,
                    // to onQuoteSelected.
                    smh.quoteIcon.setVisibility(View.GONE);
                    smh.quoteText.setText(message.getQuoted_message().getText());
                    smh.quoteAuthor.setText(message.getQuoted_message().getUser_nickname());
                    if (message.getQuoted_message().getUser_id().equals(UalabeeUser.getInstance().getUserId()))
                        smh.quoteAuthor.setText(context.getString(R.string.tu));
                    smh.quoteBoard.setVisibility(View.VISIBLE);
                    smh.messageContainer.setOnClickListener(v -> onOwnQuoteClicked(position, v));
                } else {
                    smh.quoteBoard.setVisibility(View.GONE);
                    // Clearing the listener matters because a recycled view would otherwise keep
                    // the click handler of the row it showed before.
                    smh.messageContainer.setOnClickListener(null);
                }

                // --- Texto principal ------------------------------------------------------
                if (message.getReport_count() >= 5) {
                    // Five or more reports replace the text with R.string.message_deleted in
                    // italic grey. The else branch restores the normal typeface and colour, which
                    // a recycled view could otherwise carry over.
                    smh.messageText.setText(R.string.message_deleted);
                    smh.messageText.setTypeface(null, Typeface.ITALIC);
                    smh.messageText.setTextColor(context.getResources().getColor(R.color.chineese_silver));
                } else {
                    smh.messageText.setText(message.getText());
                    smh.messageText.setTypeface(null, Typeface.NORMAL);
                    smh.messageText.setTextColor(context.getResources().getColor(R.color.icon_blue));
                }

                // A null timestamp is shown as if the message were sent now. abbreviateTime
                // shortens the DateFormatter text, and the same string is appended to
                // R.string.time_sent for the accessibility description.
                String todayDtf = new DateFormatter().format(new Date(System.currentTimeMillis()));
                String timeAgo = abbreviateTime(message.getTimestamp() != null ? new DateFormatter().format(message.getTimestamp()) : todayDtf);
                smh.timeText.setText(timeAgo);
                smh.timeText.setContentDescription(context.getString(R.string.time_sent) + timeAgo);

                // Eventos -----------------------------------------------------------------

                smh.messageContainer.setOnLongClickListener(v -> onOwnMessageLongClick(message, position, v));

                // Likes ---------------------------------------------------------------
                smh.likeCount.setText("");
                // The counter is hidden by default and shown only for a positive count. For
                // example, 3 gives "3 " followed by R.string.me_gusta, and the (int) cast
                // truncates the count.
                smh.likeCount.setVisibility(View.GONE);
                if (message.getLikeCount() > 0) {
                    String likeText = (int)message.getLikeCount() + " " + context.getResources().getString(R.string.me_gusta);
                    smh.likeCount.setText(likeText);
                    smh.likeCount.setVisibility(View.VISIBLE);
                }

                // Alert on new message
                animateItemEntrance(smh.itemLayout, position);
                // The tag records which message this view currently shows. The delayed runnable
                // compares it by identity, so a view rebound to another message in the meantime
                // does not flash.
                smh.itemLayout.setTag(R.id.highlight_layout, message);
                // The first flash runs at once. After 500 ms, about when its two 250 ms halves
                // finish, a second flash runs. flashBackground clears the animate flag when it
                // ends, so later binds do not flash again.
                if (message.isAnimate()) {
                    flashBackground(smh.highlightContainer, message, 0, context.getResources().getColor(R.color.androidColorOverlay));
                    new Handler().postDelayed(() -> { if (smh.itemLayout.getTag(R.id.highlight_layout) == message) flashOwnHighlight(smh, message); }, 500);
                }
            }

            default -> { // ── OTRA PERSONA ──
                OtherMessageHolder omh = (OtherMessageHolder) holder;
                // Avatar, nickname and badge are set visible, with the placeholder avatar, because
                // the grouping below may have hidden them on this recycled view.
                omh.avatar.setActualImageResource(R.drawable.blurred_avatar);
                omh.avatar.setVisibility(View.VISIBLE);
                omh.nicknameText.setVisibility(View.VISIBLE);
                if (message.getUserTypeIcon() != null && !message.getUserTypeIcon().isEmpty()) {
                    // The badge shows only when the message carries a non-empty icon URI;
                    // otherwise its whole layout is hidden.
                    omh.userTypeIcon.setImageURI(Uri.parse(message.getUserTypeIcon()));
                    omh.userTypeLayout.setVisibility(View.VISIBLE);
                } else omh.userTypeLayout.setVisibility(View.GONE);

                int pad = (int)(5 * dpScale + .5f);
                int vert = (int)(10 * dpScale + .5f);
                omh.itemLayout.setPadding(pad, vert, pad, 0);
                // Grouping rule for received messages: a run is consecutive messages from one
                // user_id at most 10 minutes (600,000 ms) apart. Inside a run, later items get a
                // 2dp top padding and no nickname, and only the last item of a run keeps the
                // avatar and type badge. A null timestamp on either side of a gap ends the run
                // there.
                if (position != 0 && message.getUser_id().equals(messages.get(position-1).getUser_id())) {
                    if (withinTenMinutes(messages.get(position-1), message)) {
                        // position != messages.size()-1 is tested first so that
                        // messages.get(position+1) is never read past the end of the list; the
                        // same guard comes before every look-ahead here.
                        if (position != messages.size()-1 && message.getUser_id().equals(messages.get(position+1).getUser_id())) {
                            omh.itemLayout.setPadding(pad, (int)(2*dpScale+.5f), pad, 0);
                            if (withinTenMinutes(message, messages.get(position+1))) {
                                omh.nicknameText.setVisibility(View.GONE);
                                omh.avatar.setVisibility(View.GONE);
                                omh.userTypeLayout.setVisibility(View.GONE);
                            } else omh.nicknameText.setVisibility(View.GONE);
                        } else if (position != messages.size()-1) {
                            omh.nicknameText.setVisibility(View.GONE);
                            omh.itemLayout.setPadding(pad, (int)(2*dpScale+.5f), pad, 0);
                        } else {
                            omh.nicknameText.setVisibility(View.GONE);
                            omh.itemLayout.setPadding(pad, (int)(2*dpScale+.5f), pad, vert);
                        }
                    } else if (position != messages.size()-1 && message.getUser_id().equals(messages.get(position+1).getUser_id()) && withinTenMinutes(message, messages.get(position+1))) {
                        omh.avatar.setVisibility(View.GONE);
                        omh.userTypeLayout.setVisibility(View.GONE);
                    }
                } else if (position != messages.size()-1) {
                    if (message.getUser_id().equals(messages.get(position+1).getUser_id()) && withinTenMinutes(message, messages.get(position+1))) {
                        omh.avatar.setVisibility(View.GONE);
                        omh.userTypeLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Reached when the message is at position 0 or follows another sender and is
                    // also the last item; it then gets 10dp padding above and below.
                    omh.itemLayout.setPadding(pad, vert, pad, vert);
                }

                // --- Cita / respuesta -----------------------------------------------------
                if (message.getQuoted_message() != null) {
                    omh.quoteIcon.setVisibility(View.GONE);
                    omh.quoteText.setText(message.getQuoted_message().getText());
                    omh.quoteAuthor.setText(message.getQuoted_message().getUser_nickname());
                    if (message.getQuoted_message().getUser_id().equals(UalabeeUser.getInstance().getUserId()))
                        omh.quoteAuthor.setText(context.getString(R.string.tu));
                    omh.quoteBoard.setVisibility(View.VISIBLE);
                    omh.messageContainer.setOnClickListener(v -> onQuoteClicked(position, v));
                } else {
                    omh.quoteBoard.setVisibility(View.GONE);
                    omh.messageContainer.setOnClickListener(null);
                }

                // A non-null photo URL replaces the placeholder set at the top of this branch.
                if (omh.avatar != null && messages.get(position).getUser_photo_url() != null) {
                    omh.avatar.setImageURI(messages.get(position).getUser_photo_url());
                }
                // --- Texto principal ------------------------------------------------------
                if (message.getReport_count() >= 5) {
                    omh.messageText.setText(R.string.message_deleted);
                    omh.messageText.setTypeface(null, Typeface.ITALIC);
                    omh.messageText.setTextColor(context.getResources().getColor(R.color.chineese_silver));
                    // A deleted message also hides the like, reply, counter and quote box. This
                    // runs after the quote block, so it overrides the quote visibility set there.
                    omh.likeButton.setVisibility(View.GONE);
                    omh.replyButton.setVisibility(View.GONE);
                    omh.likeCount.setVisibility(View.GONE);
                    omh.likeCount.setText("");
                    omh.quoteBoard.setVisibility(View.GONE);
                } else {
                    // && binds tighter than ||, so text goes through TextLinker when the origin is
                    // "bot" and the text is non-empty, or when user_id equals one fixed id; any
                    // other text is set plain. requireNonNull throws on null text only on the
                    // formatted paths.
                    if ("bot".equals(messages.get(position).getOrigin()) && !Objects.requireNonNull(message.getText()).isEmpty() || messages.get(position).getUser_id().equals("NBLY9JHaKNOSaQJ5ne6YGGt9UZI3")) {
                        textFormatter.setFormattedText(omh.messageText, Objects.requireNonNull(message.getText()));
                    } else omh.messageText.setText(message.getText());
                    omh.messageText.setTypeface(null, Typeface.NORMAL);
                    omh.messageText.setTextColor(context.getResources().getColor(R.color.icon_blue));
                    // Like and reply are shown again here, since a deleted message bound earlier
                    // to this view may have hidden them.
                    omh.likeButton.setVisibility(View.VISIBLE);
                    omh.replyButton.setVisibility(View.VISIBLE);
                }

                omh.nicknameText.setText(message.getUser_nickname());
                omh.nicknameText.setContentDescription(context.getString(R.string.nickname) + message.getUser_nickname());
                try {
                    // lightSkyBlue is the default nickname colour; the current user's own id
                    // switches it to R.color.no_has_mapa just below.
                    omh.nicknameText.setTextColor(context.getResources().getColor(R.color.lightSkyBlue));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (message.getUser_id().equals(UalabeeUser.getInstance().getUserId())) {
                    omh.nicknameText.setTextColor(context.getResources().getColor(R.color.no_has_mapa));
                }
                String todayDtf = new DateFormatter().format(new Date(System.currentTimeMillis()));
                String timeAgo = abbreviateTime(message.getTimestamp() != null ? new DateFormatter().format(message.getTimestamp()) : todayDtf);
                omh.timeText.setText(timeAgo);
                omh.timeText.setContentDescription(context.getString(R.string.time_sent) + timeAgo);

                // Acciones ---------------------------------------------------------------
                omh.messageContainer.setOnLongClickListener(v -> onOtherMessageLongClick(message, position, v));
                // The nickname tap and the avatar tap go to different listener methods,
                // onNicknameSelected and onAvatarSelected, with the same five fields of the
                // sender.
                omh.nicknameText.setOnClickListener(v -> onOtherNicknameClicked(message, v));
                omh.avatar.setOnClickListener(v -> onAvatarClicked(message, v));

                // Likes ---------------------------------------------------------------
                ArrayList<HashMap<String, Object>> lstLikes = message.getLstLikes();
                if (lstLikes != null) {
                    for (HashMap<String, Object> like : lstLikes) {
                        // Each like entry is a map holding "user_id" and "user_like". An entry for
                        // the current user whose user_like is true marks the message liked. The
                        // loop never sets the flag back to false, so once marked the message stays
                        // liked on later binds.
                        if (like.containsKey("user_id") && like.containsKey("user_like") && like.get("user_id").equals(UalabeeUser.getInstance().getUserId())) {
                            if ((boolean) like.get("user_like"))
                                message.setLike(true);
                        }
                    }
                }
                // In city scope the button state comes from message.getLike(), set by the loop
                // above or by toggleLike. The counter shows only for a positive count on a message
                // that is not deleted.
                if (scope.equals("city")) {
                    omh.likeCount.setText("");
                    omh.likeCount.setVisibility(View.GONE);
                    omh.likeButton.setChecked(message.getLike());

                    if (message.getLikeCount() > 0 && message.getReport_count() < 5) {
                        String likeText = (int) message.getLikeCount() + " " + context.getResources().getString(R.string.me_gusta);
                        omh.likeCount.setText(likeText);
                        omh.likeCount.setVisibility(View.VISIBLE);
                    }

                    // The holder is passed along so toggleLike can update this row's button and
                    // counter in place without a rebind.
                    omh.likeButton.setOnClickListener(v -> toggleLike(message, omh, v));
                } else {
                    omh.likeButton.setVisibility(View.GONE);
                    omh.likeCount.setVisibility(View.GONE);
                }
                omh.replyButton.setOnClickListener(v -> onReplyClick(message, v));
                // The fade-in plays only the first time a position beyond lastAnimatedPosition is
                // bound.
                animateItemEntrance(omh.itemLayout, position);
                omh.itemLayout.setTag(R.id.highlight_layout, message);

                // Alert on new message
                if (message.isAnimate()) {
                    flashBackground(omh.highlightContainer, message, 0, context.getResources().getColor(R.color.androidColorOverlay));
                    new Handler().postDelayed(() -> { if (omh.itemLayout.getTag(R.id.highlight_layout) == message) flashOtherHighlight(omh, message); }, 500);
                }
            }

            case 2 -> { // ── AVISO ──
                AlertHolder ah = (AlertHolder) holder;
                // Alert text always goes through TextLinker; null text throws from requireNonNull.
                textFormatter.setFormattedText(ah.messageText, Objects.requireNonNull(message.getText()));

                CardView cv = (CardView) ah.itemLayout;
                // Any non-null alert_id gives the MoonGlow card, but only a non-empty one makes it
                // clickable. An empty string therefore gives a MoonGlow card with no action, and
                // null gives a FluorescentRed card with no action.
                if (message.getAlert_id() != null) cv.setCardBackgroundColor(context.getResources().getColor(R.color.MoonGlow)); else cv.setCardBackgroundColor(context.getResources().getColor(R.color.FluorescentRed));
                if (message.getAlert_id() != null && !message.getAlert_id().isEmpty()) cv.setOnClickListener(v -> onAlertClicked(message, v)); else cv.setOnClickListener(null);

                // Uses the default locale and time zone, printing two-digit day and month, a
                // four-digit year and 24-hour time. A null timestamp prints the current time
                // instead.
                DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                if (message.getTimestamp() != null) {
                    ah.timeText.setText(sdf.format(message.getTimestamp()));
                } else {
                    ah.timeText.setText(sdf.format(new Date(System.currentTimeMillis())));
                }
                // Alert rows fade in but get neither the highlight tag nor the flash.
                animateItemEntrance(ah.itemLayout, position);
            }

            case 3 -> {// ── BOT ──
                // Type 3 rows follow the same reset and grouping rules as other users' messages,
                // but their layout has no message text, quote, time, like or reply views.
                EmptyTextHolder oh = (EmptyTextHolder) holder;
                oh.avatar.setActualImageResource(R.drawable.blurred_avatar);
                oh.avatar.setVisibility(View.VISIBLE);
                oh.nicknameText.setVisibility(View.VISIBLE);
                if (message.getUserTypeIcon() != null && !message.getUserTypeIcon().isEmpty()) {
                    oh.userTypeIcon.setImageURI(Uri.parse(message.getUserTypeIcon()));
                    oh.userTypeLayout.setVisibility(View.VISIBLE);
                } else oh.userTypeLayout.setVisibility(View.GONE);

                int pad = (int)(5 * dpScale + .5f);
                int vert = (int)(10 * dpScale + .5f);
                oh.itemLayout.setPadding(pad, vert, pad, 0);
                if (position != 0 && message.getUser_id().equals(messages.get(position-1).getUser_id())) {
                    if (withinTenMinutes(messages.get(position-1), message)) {
                        if (position != messages.size()-1 && message.getUser_id().equals(messages.get(position+1).getUser_id())) {
                            oh.itemLayout.setPadding(pad, (int)(2*dpScale+.5f), pad, 0);
                            if (withinTenMinutes(message, messages.get(position+1))) {
                                oh.nicknameText.setVisibility(View.GONE);
                                oh.avatar.setVisibility(View.GONE);
                                oh.userTypeLayout.setVisibility(View.GONE);
                            } else oh.nicknameText.setVisibility(View.GONE);
                        } else if (position != messages.size()-1) {
                            oh.nicknameText.setVisibility(View.GONE);
                            oh.itemLayout.setPadding(pad, (int)(2*dpScale+.5f), pad, 0);
                        } else {
                            oh.nicknameText.setVisibility(View.GONE);
                            oh.itemLayout.setPadding(pad, (int)(2*dpScale+.5f), pad, vert);
                        }
                    } else if (position != messages.size()-1 && message.getUser_id().equals(messages.get(position+1).getUser_id()) && withinTenMinutes(message, messages.get(position+1))) {
                        oh.avatar.setVisibility(View.GONE);
                        oh.userTypeLayout.setVisibility(View.GONE);
                    }
                } else if (position != messages.size()-1) {
                    if (message.getUser_id().equals(messages.get(position+1).getUser_id()) && withinTenMinutes(message, messages.get(position+1))) {
                        oh.avatar.setVisibility(View.GONE);
                        oh.userTypeLayout.setVisibility(View.GONE);
                    }
                } else {
                    oh.itemLayout.setPadding(pad, vert, pad, vert);
                }

                if (oh.avatar != null && messages.get(position).getUser_photo_url() != null) {
                    oh.avatar.setImageURI(messages.get(position).getUser_photo_url());
                }

                oh.nicknameText.setText(message.getUser_nickname());
                oh.nicknameText.setContentDescription(context.getString(R.string.nickname) + message.getUser_nickname());
                try {
                    oh.nicknameText.setTextColor(context.getResources().getColor(R.color.lightSkyBlue));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (message.getUser_id().equals(UalabeeUser.getInstance().getUserId())) {
                    oh.nicknameText.setTextColor(context.getResources().getColor(R.color.no_has_mapa));
                }
                String todayDtf = new DateFormatter().format(new Date(System.currentTimeMillis()));
                @SuppressWarnings("UnusedVariable")
                String timeAgo = abbreviateTime(message.getTimestamp() != null ? new DateFormatter().format(message.getTimestamp()) : todayDtf);

                // These wrappers forward to the same listener calls as the other-user branch:
                // onNicknameSelected for the nickname and onAvatarSelected for the avatar.
                oh.nicknameText.setOnClickListener(v -> onOwnNicknameClicked(message, v));
                oh.avatar.setOnClickListener(v -> onUserClicked(message, v));

                // Likes ---------------------------------------------------------------
                ArrayList<HashMap<String, Object>> lstLikes_bot = message.getLstLikes();
                // The like scan only updates the message's flag, because this row shows no like
                // control.
                if (lstLikes_bot != null) {
                    for (HashMap<String, Object> like : lstLikes_bot) {
                        if (like.containsKey("user_id") && like.containsKey("user_like") && like.get("user_id").equals(UalabeeUser.getInstance().getUserId())) {
                            if ((boolean) like.get("user_like"))
                                message.setLike(true);
                        }
                    }
                }
                animateItemEntrance(oh.itemLayout, position);
            }
        }
    }

    /**
     * Función para asignar el view holder correspondiente
     *
     * @param viewGroup recyclerview
     * @param type      int con el view type del view holder
     * @return un view holder correspondiente
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // Each type inflates its own layout without attaching it to the parent. The holder class
        // chosen here must match the casts in onBindViewHolder and onViewDetachedFromWindow.
        switch (type) {
            case 0:
                return new SelfMessageHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_mine, viewGroup, false));
            default:
                return new OtherMessageHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_other, viewGroup, false));
            case 2:
                return new AlertHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_alert, viewGroup, false));
            case 3:
                return new EmptyTextHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_bot, viewGroup, false));
        }
    }


    /**
     * Busca y modifica el tiempo en una cadena de texto
     *
     * @param originalString: cadena de texto original
     * @return cadena de texto con el tiempo abreviado
     */
    private String abbreviateTime(String originalString) {
        // Replacements run in order, and plural forms come before singular ones: "semanas" becomes
        // "sem" first, otherwise "semana" would match inside it and leave "sems". Example: "hace 3
        // horas" becomes " 3 horas", then " 3 h", keeping the leading space. replaceAll treats
        // each pattern as a regex, and none here uses special characters.
        return originalString
                .replaceAll("hace", "")
                .replaceAll("semanas", "sem")
                .replaceAll("semana", "sem")
                .replaceAll("d\u00edas", "d")
                .replaceAll("d\u00eda", "d")
                .replaceAll("horas", "h")
                .replaceAll("hora", "h")
                .replaceAll("minutes", "min")
                .replaceAll("minutos", "min")
                .replaceAll("minuto", "min")
                .replaceAll("en un instante", "ahora")
                .replaceAll("instantes", "ahora");
    }

    /**
     * Clase viewholder para los mensajes de otro usuario
     */
    public static class OtherMessageHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView messageText, nicknameText, timeText, quoteText, quoteAuthor, likeCount, replyButton;
        SimpleDraweeView avatar, userTypeIcon;
        FrameLayout quoteBoard;
        LinearLayout userTypeLayout;
        ImageView quoteIcon;
        SparkButton likeButton;
        RelativeLayout messageContainer;
        FrameLayout highlightContainer;

        public OtherMessageHolder(View itemView) {
            super(itemView);
            itemLayout = itemView;
            // Each view is looked up once when the holder is created and is reused on every later
            // bind.
            messageText = itemView.findViewById(R.id.tvMessage);
            timeText = itemView.findViewById(R.id.timeMessage);
            avatar = itemView.findViewById(R.id.avatar);
            nicknameText = itemView.findViewById(R.id.tvName);
            quoteBoard = itemView.findViewById(R.id.reference_board);
            quoteIcon = itemView.findViewById(R.id.imageButton);
            quoteText = itemView.findViewById(R.id.nick_myself);
            quoteAuthor = itemView.findViewById(R.id.message_myself);
            likeButton = itemView.findViewById(R.id.rankingButton);
            likeCount = itemView.findViewById(R.id.rankingValue);
            replyButton = itemView.findViewById(R.id.response);
            messageContainer = itemView.findViewById(R.id.mini_content);
            // This is the view that flashBackground animates for incoming messages.
            highlightContainer = itemView.findViewById(R.id.highlight_container);
            userTypeLayout = itemView.findViewById(R.id.utm_chat_UserType);
            userTypeIcon = itemView.findViewById(R.id.utm_chat_UserTypeIcon);
        }

        /**
         * Cancela la animación
         */
        public void cancelAnimation() {
            // Clears only an animation started with startAnimation, which is the fade-in.
            itemLayout.clearAnimation();
        }
    }

    /**
     * Clase viewholder para los mensajes propios del usuario
     */
    public static class SelfMessageHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView messageText, timeText, quoteText, quoteAuthor, likeCount;
        FrameLayout quoteBoard;
        RelativeLayout messageContainer, highlightContainer;
        ImageView quoteIcon;

        public SelfMessageHolder(View itemView) {
            super(itemView);
            itemLayout = itemView;
            messageText = itemView.findViewById(R.id.tvMessage);
            timeText = itemView.findViewById(R.id.timeMessage);
            quoteBoard = itemView.findViewById(R.id.reference_board);
            quoteIcon = itemView.findViewById(R.id.imageButton);
            quoteText = itemView.findViewById(R.id.nick_myself);
            quoteAuthor = itemView.findViewById(R.id.message_myself);
            likeCount = itemView.findViewById(R.id.rankingValue);
            messageContainer = itemView.findViewById(R.id.mini_content);
            // Own rows take their highlight view from R.id.highlight_layout, the same id
            // onBindViewHolder uses as the tag key on itemLayout.
            highlightContainer = itemView.findViewById(R.id.highlight_layout);
        }

        /**
         * Cancela la animación
         */
        public void cancelAnimation() {
            itemLayout.clearAnimation();
        }
    }

    /**
     * Clase viewholder para los mensajes sin texto o bot
     */
    public static class EmptyTextHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView nicknameText;
        SimpleDraweeView avatar, userTypeIcon;
        LinearLayout userTypeLayout;

        /**
         * Constructor de la clase
         */
        public EmptyTextHolder(View itemView) {
            super(itemView);
            itemLayout = itemView;
            // Only the views needed for grouping and taps are bound here, because this layout
            // shows no message text.
            nicknameText = itemView.findViewById(R.id.tvName);
            avatar = itemView.findViewById(R.id.avatar);
            userTypeLayout = itemView.findViewById(R.id.utm_chat_UserType);
            userTypeIcon = itemView.findViewById(R.id.utm_chat_UserTypeIcon);
        }

        /**
         * Cancela la animación
         */
        public void cancelAnimation() {
            itemLayout.clearAnimation();
        }
    }

    /**
     * Clase viewholder para los mensajes de alerta
     */
    public static class AlertHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText;
        View itemLayout;

        /**
         * Constructor de la clase
         */
        public AlertHolder(View itemView) {
            super(itemView);
            itemLayout = itemView;
            // Only the text and time are needed, since the whole card is the click target.
            timeText = itemView.findViewById(R.id.timeMessage);
            messageText = itemView.findViewById(R.id.tvMessage);
        }

        /**
         * Cancela la animación
         */
        public void cancelAnimation() {
            itemLayout.clearAnimation();
        }
    }

    /**
     * Función que se llama cuando se hace clic en el nombre de un mensaje sin texto
     */
    private void onOwnNicknameClicked(ChatMessage message, View v) {
        // Wired to bot rows (type 3); it forwards the same five sender fields as
        // onOtherNicknameClicked.
        listener.onNicknameSelected(message.getUser_id(), message.getUser_nickname(), message.getUser_photo_url(), message.getUserTypeIcon(), message.getUserTypeName());
    }

    /**
     * Función que se llama cuando se hace clic en el nombre de otro usuario
     */
    private void onOtherNicknameClicked(ChatMessage message, View v) {
        listener.onNicknameSelected(message.getUser_id(), message.getUser_nickname(), message.getUser_photo_url(), message.getUserTypeIcon(), message.getUserTypeName());
    }

    /**
     * Función que se llama cuando se hace clic en el avatar de otro usuario
     */
    private void onAvatarClicked(ChatMessage message, View v) {
        // Wired to the avatar of other users' rows; onUserClicked makes the same call for bot
        // rows.
        listener.onAvatarSelected(message.getUser_id(), message.getUser_nickname(), message.getUser_photo_url(), message.getUserTypeIcon(), message.getUserTypeName());
    }

    /**
     * Función que se llama cuando se hace clic en el avatar del chat
     *
     * @param message mensaje
     * @param v       view
     */
    private void onUserClicked(ChatMessage message, View v) {
        listener.onAvatarSelected(message.getUser_id(), message.getUser_nickname(), message.getUser_photo_url(), message.getUserTypeIcon(), message.getUserTypeName());
    }

    /**
     * Función que se llama cuando se hace clic en responder a un mensaje
     */
    private void onReplyClick(ChatMessage message, View v) {
        // Check if the user is logged in
        boolean isLoggedIn = AppUtils2.isLoggedIn(context);
        // If the user is not logged in, show the login dialog
        if (!isLoggedIn) {
            // Replying needs a signed-in user. Otherwise only the login dialog appears and the
            // listener is not called.
            AppUtils2.showLoginDialog(context, false, true);
        } else {  // If the user is logged in, answer the message
            listener.onReplySelected(message);
        }
    }

    /**
     * Función que se llama cuando se hace un clic en la valoración de un mensaje del otro usuario
     */
    private void toggleLike(ChatMessage message, OtherMessageHolder holder, View v) {
        // In read-only mode a tap changes nothing: no counter update and no listener call.
        if (readOnly)
            return;

        // Check if the user is logged in
        boolean isLoggedIn = AppUtils2.isLoggedIn(context);
        // If the user is not logged in, show the login dialog
        if (!isLoggedIn) {
            AppUtils2.showLoginDialog(context, false, true);
            return;
        }

        // Check if the current user's email is verified
        boolean isEmailVerified = AppUtils.Companion.isEmailVerificationExempt() || FirebaseAuth.getInstance().getCurrentUser().isEmailVerified();
        // If the email is not verified, notify the listener and disable the like button
        if (!isEmailVerified) {
            // If the email is neither verified nor exempt, the listener is still notified with the
            // message unchanged and the button is disabled; the count and checked state are left
            // untouched.
            listener.onLikeToggled(message);
            holder.likeButton.setEnabled(false);
            return;
        }

        // Toggle the like status
        int likeCount = (int) message.getLikeCount();
        String likeText = context.getResources().getString(R.string.me_gusta);
        boolean isLiked = false;

        if (holder.likeButton.isChecked()) {
            likeCount--;
            String updatedText = likeCount + " " + likeText;
            if (likeCount == 0) {
                holder.likeCount.setVisibility(View.GONE);
                updatedText = "";
            }
            holder.likeCount.setText(updatedText);
        } else {
            likeCount++;
            String updatedText = likeCount + " " + likeText;
            if (likeCount == 1) {
                // Going from 0 to 1 makes the counter visible, except on a deleted message, where
                // it stays hidden.
                if (message.getReport_count() >= 5)
                    holder.likeCount.setVisibility(View.GONE);
                else {
                    holder.likeCount.setText(updatedText);
                    holder.likeCount.setVisibility(View.VISIBLE);
                }
            } else holder.likeCount.setText(updatedText);
            holder.likeButton.playAnimation();
            isLiked = true;
        }

        // Set the like status to the button
        holder.likeButton.setChecked(isLiked);

        // Update the like status in the message object
        message.setLikeCount(likeCount);
        // The new count and state are written into the message before the listener is told, so a
        // later rebind shows the same values.
        message.setLike(isLiked);

        // Notify the listener of the change
        listener.onLikeToggled(message);
        // Enable the button again
        holder.likeButton.setEnabled(true);
    }


    /**
     * Función que se llama cuando se hace clic en propio mensaje
     */
    private boolean onOwnMessageLongClick(ChatMessage message, int position, View v) {
        // Returning true consumes the long press, so no click follows it; deleted messages consume
        // it without calling the listener. The uid is read from the list at the position captured
        // when the row was bound.
        if (message.getReport_count() >= 5)
            return true;

        listener.onMessageLongPressed((messages.get(position)).getUid());
        return true;
    }

    /**
     * Función que se llama cuando se hace clic en un mensaje de otro usuario
     */
    private boolean onOtherMessageLongClick(ChatMessage message, int position, View v) {
        // Same rule as for own messages: deleted messages swallow the long press, and others
        // report the uid found at the bound position.
        if (message.getReport_count() >= 5)
            return true;

        listener.onMessageLongPressed((messages.get(position)).getUid());
        return true;
    }

    /**
     * True when both messages have a timestamp and the later one is at most 10 minutes after the
     * earlier one.
     */
    private static boolean withinTenMinutes(ChatMessage earlier, ChatMessage later) {
        // 10*60*1000 is 600,000 ms, so timestamps 0 and 600,000 are within the limit while 0 and
        // 600,001 are not. A later message with an earlier timestamp gives a negative difference
        // and also counts as within.
        return earlier.getTimestamp() != null && later.getTimestamp() != null
                && later.getTimestamp().getTime() - earlier.getTimestamp().getTime() <= 10*60*1000;
    }

    /**
     * Resalta un mensaje propio
     */
    private void flashOwnHighlight(SelfMessageHolder h, ChatMessage message) {
        // The second flash, run from the 500 ms delayed runnable in onBindViewHolder after its tag
        // check.
        flashBackground(h.highlightContainer, message, 0, context.getResources().getColor(R.color.androidColorOverlay));
    }


    /**
     * Resalta un mensaje ajeno
     */
    private void flashOtherHighlight(OtherMessageHolder h, ChatMessage message) {
        // The second flash for an incoming message, on the holder's highlightContainer.
        flashBackground(h.highlightContainer, message, 0, context.getResources().getColor(R.color.androidColorOverlay));
    }

    /**
     * Función que se llama cuando se hace clic en una cita
     */
    private void onQuoteClicked(int position, View v) {
        // Sends the message that contains the quote, read from the list at the bound position.
        listener.onQuoteSelected(messages.get(position));
    }

    /**
     * Función que se llama cuando se hace clic en una cita de mi propio mensaje
     */
    private void onOwnQuoteClicked(int position, View v) {
        // Same call as onQuoteClicked, for the current user's own bubbles.
        listener.onQuoteSelected(messages.get(position));
    }

    /**
     * Función que se llama cuando se hace clic en un aviso
     */
    private void onAlertClicked(ChatMessage message, View v) {
        // The result of fetchAlert's task goes to AlertCompleteListener, which reads this
        // adapter's context and groupId to open the details dialog.
        AppUtils.Companion.fetchAlert(message.getAlert_id()).getTask().addOnCompleteListener(new AlertCompleteListener(this));
    }

    /**
     * Inicia la animación
     *
     * @param view       item en el que se activa
     * @param position   posición del item
     */
    private void animateItemEntrance(final View view, final int position) {
        // Positions animate only once and in increasing order: binding 0 to 9 fades each one in,
        // scrolling back to 4 does not, and 10 then does. The counter is never reset, so rows that
        // later appear at lower positions do not fade.
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            view.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    /**
     * Anima el fondo hacia un color y luego de vuelta al original
     */
    private void flashBackground(View target, ChatMessage msg, int orig, int dest) {
        // ArgbEvaluator blends the two ARGB ints channel by channel. With orig 0 the view starts
        // and ends fully transparent, which replaces any background it had.
        ValueAnimator toHL   = ValueAnimator.ofObject(new ArgbEvaluator(), orig, dest);
        ValueAnimator backAn = ValueAnimator.ofObject(new ArgbEvaluator(), dest, orig);
        toHL.setDuration(250);
        toHL.addUpdateListener(a -> target.setBackgroundColor((int)a.getAnimatedValue()));
        toHL.addListener(new AnimatorListenerAdapter() {
            // The return half is set up and started only when the first half ends, giving 250 ms
            // towards dest and 250 ms back.
            @Override public void onAnimationEnd(Animator anim) {
                backAn.setDuration(250);
                backAn.addUpdateListener(a -> target.setBackgroundColor((int)a.getAnimatedValue()));
                backAn.addListener(new AnimatorListenerAdapter() {
                    // Clearing the animate flag stops later binds of this message from flashing
                    // again.
                    @Override public void onAnimationEnd(Animator a) { msg.setAnimate(false); }
                });
                backAn.start();
            }
        });
        toHL.start();
    }
}
