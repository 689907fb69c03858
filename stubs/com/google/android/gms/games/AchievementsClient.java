// Stand-in for the Play Games achievements client (see PlayGames): keeps unlocks and steps and
// records them to Logcat under the tag "PlayGames".
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    private final Map<String, Integer> steps = new HashMap<>();

    public void unlock(String id) {
        Log.i("PlayGames", "Achievement " + id + " unlocked");
    }

    public void increment(String id, int numSteps) {
        // Steps add up without limit, whereas Play Games stops at the achievement's total.
        Log.i("PlayGames", "Achievement " + id + " at step " + steps.merge(id, numSteps, Integer::sum));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
