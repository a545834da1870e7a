/*
 * Models a campaign mission that is read from a Firestore document and stored in the Room table
 * missions, with mission_id as the primary key. Room builds rows through the primary constructor.
 * The document constructor is marked Ignore and is only for code, and it leaves
 * current_progress_value and claimed at their defaults. Identity is mission_id alone.
 */
package com.fenrevo.fenrevo.objects

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.firebase.firestore.DocumentSnapshot

/**
 * A mission of a campaign (Firestore `/global/maintenance/missions`, stored with Room). Equal
 * when the ids are; sorted by campaign, then id.
 */
@Entity(tableName = "missions")
class Mission(
    @PrimaryKey var mission_id: String = "",
    var campaign_id: String? = null,
    var campaign_name: String? = null,
    var title: String? = null,
    var needed_action: String? = null,
    var start_link: String? = null,
    var reward_points: Int = 0,
    var completed_value: Int = 0,
    var current_progress_value: Int = 0,
    var claimed: Boolean = false
) : Comparable<Mission> {

    /**
     * A missing start_link becomes an empty string and a missing number becomes 0. Other missing
     * texts stay null.
     */
    @Ignore
    constructor(doc: DocumentSnapshot) : this(doc.id, doc.getString("campaign_id"), doc.getString("campaign_name"),
        doc.getString("title"), doc.getString("needed_action"), doc.getString("start_link") ?: "",
        doc.getLong("reward_points")?.toInt() ?: 0, doc.getLong("completed_value")?.toInt() ?: 0)

    /**
     * compareValuesBy puts a null campaign_id before any non-null one. Equal campaigns are then
     * ordered by mission_id.
     */
    override fun compareTo(other: Mission): Int =
        compareValuesBy(this, other, { it.campaign_id }, { it.mission_id })

    override fun equals(other: Any?): Boolean = other is Mission && other.mission_id == mission_id

    override fun hashCode(): Int = mission_id.hashCode()
}
