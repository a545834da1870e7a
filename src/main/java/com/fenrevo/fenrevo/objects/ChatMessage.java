/*
 * A mutable bean for one message of an alert's chat. Several fields keep snake_case names, and
 * their getters and setters mirror them exactly (getUser_id, getAlert_id), so a mapper that works
 * from accessor names sees those same keys. Besides the text, origin, author and time, it holds
 * like data (a flag, a count and a list of entries), a report count and an animate flag, and it
 * can quote another message.
 */
package com.fenrevo.fenrevo.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** A message of an alert's chat (Firestore field names). */
public class ChatMessage {
    private String uid;
    private String user_id;
    private String user_nickname;
    private String user_photo_url;
    private String text;
    private String origin;
    private String alert_id;
    private String userTypeIcon;
    private String userTypeName;
    private Date timestamp;
    private long likeCount;
    private boolean like;
    private int report_count;
    /**
     * Starts as an empty list, so getLstLikes returns null only after setLstLikes(null).
     */
    private ArrayList<HashMap<String, Object>> lstLikes = new ArrayList<>();
    /**
     * The quoted message is a full ChatMessage, so it can quote another message in turn and the
     * nesting has no set depth.
     */
    private ChatMessage quoted_message;
    private boolean animate;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getUser_id() { return user_id; }
    public void setUser_id(String user_id) { this.user_id = user_id; }
    public String getUser_nickname() { return user_nickname; }
    public void setUser_nickname(String user_nickname) { this.user_nickname = user_nickname; }
    public String getUser_photo_url() { return user_photo_url; }
    public void setUser_photo_url(String user_photo_url) { this.user_photo_url = user_photo_url; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getOrigin() { return origin; }
    public void setOrigin(String origin) { this.origin = origin; }
    public String getAlert_id() { return alert_id; }
    public void setAlert_id(String alert_id) { this.alert_id = alert_id; }
    public String getUserTypeIcon() { return userTypeIcon; }
    public void setUserTypeIcon(String userTypeIcon) { this.userTypeIcon = userTypeIcon; }
    public String getUserTypeName() { return userTypeName; }
    public void setUserTypeName(String userTypeName) { this.userTypeName = userTypeName; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public long getLikeCount() { return likeCount; }
    public void setLikeCount(long likeCount) { this.likeCount = likeCount; }
    /**
     * A boolean getter named getLike still maps to the bean property "like", just as isAnimate
     * maps to "animate".
     */
    public boolean getLike() { return like; }
    public void setLike(boolean like) { this.like = like; }
    public int getReport_count() { return report_count; }
    public void setReport_count(int report_count) { this.report_count = report_count; }
    public ArrayList<HashMap<String, Object>> getLstLikes() { return lstLikes; }
    public void setLstLikes(ArrayList<HashMap<String, Object>> lstLikes) { this.lstLikes = lstLikes; }
    public ChatMessage getQuoted_message() { return quoted_message; }
    public void setQuoted_message(ChatMessage quoted_message) { this.quoted_message = quoted_message; }
    public boolean isAnimate() { return animate; }
    public void setAnimate(boolean animate) { this.animate = animate; }
}
