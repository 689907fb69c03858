// Stand-in for the Play Games saved-games client (see PlayGames): keeps saved games in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    private final Map<String, byte[]> saves = new HashMap<>();

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title).putExtra("allowCreate", allowAddButton)
                .putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        if (!saves.containsKey(name) && !createIfNotFound) return Tasks.forException(new FileNotFoundException(name));
        // Ignores conflictPolicy and never returns a conflict, which Play Games can do.
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(name), saves.getOrDefault(name, new byte[0]))));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        try {
            // Drops the change, whose description and cover image Play Games would save.
            saves.put(snapshot.getMetadata().getUniqueName(), snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(snapshot.getMetadata());
        } catch (java.io.IOException e) {
            return Tasks.forException(e);
        }
    }
}
