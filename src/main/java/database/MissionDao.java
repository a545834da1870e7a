/*
 * Stores each Mission as a JSON string in a Room row and rebuilds it on read, using one Gson
 * instance for both directions.
 */
package database;

import com.fenrevo.fenrevo.db.CachedMissionDao;
import com.fenrevo.fenrevo.objects.Mission;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import entities.CachedMission;

/** The missions kept on this device (rows of the missions table hold each mission's JSON). */
public class MissionDao {
    private final CachedMissionDao rows;
    private final Gson gson = new Gson();

    public MissionDao(CachedMissionDao rows) {
        this.rows = rows;
    }

    /**
     * Rows are decoded in the order rows.getAll returns them.
     */
    public List<Mission> getAll() {
        List<Mission> missions = new ArrayList<>();
        for (CachedMission row : rows.getAll()) {
            missions.add(gson.fromJson(row.json, Mission.class));
        }
        return missions;
    }

    public void insert(Mission mission) {
        CachedMission row = new CachedMission();
        // The mission id becomes the row's @NonNull primary key.
        row.missionId = mission.getMission_id();
        row.json = gson.toJson(mission);
        rows.insert(row);
    }
}
