// Stand-in for the Play Games services library (see README.md): only what the project calls.
// Unlocks and step counts are recorded in memory, where a test can read them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    public static final Set<String> UNLOCKED = new HashSet<>();
    public static final Map<String, Integer> STEPS = new HashMap<>();

    public void unlock(String id) {
        UNLOCKED.add(id);
    }

    public void setSteps(String id, int numSteps) {
        STEPS.put(id, numSteps);
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.ACHIEVEMENTS"));
    }
}
