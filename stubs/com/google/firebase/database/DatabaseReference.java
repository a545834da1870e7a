// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database is not served here): a path
// whose push() makes a child with a new unique key, ordered by the time it was made (20 characters: 8 of the
// time in milliseconds, 12 random ones that count up when two keys fall in the same millisecond).
package com.google.firebase.database;

import java.security.SecureRandom;

public class DatabaseReference {
    private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastTime;

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference push() {
        return new DatabaseReference(path + "/" + nextKey());
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    private static synchronized String nextKey() {
        long now = System.currentTimeMillis();
        if (now != lastTime) {
            lastTime = now;
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = CHARS.charAt(lastRandom[i]);
        return new String(key);
    }
}
