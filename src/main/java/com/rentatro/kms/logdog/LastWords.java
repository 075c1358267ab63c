/*
 * Process-wide holder of recent log entries. On report it forwards them to a crash plugin and then
 * broadcasts the CRASH_BROADCAST action through the activity passed to init. init must have been
 * called before reportLastWords, since the broadcast is sent through that activity.
 */
package com.rentatro.kms.logdog;

import android.app.Activity;
import android.content.Intent;

public class LastWords {
    public static final String CRASH_BROADCAST = "com.rentatro.kms.logdog.action.CRASH_BROADCAST";
    private static final int MAX_LAST_WORDS = 20;
    /**
     * Static, so every instance shares this one queue, created with a maximum size of 20.
     */
    private static final LastWordsQueue lastWordsQueue = new LastWordsQueue(MAX_LAST_WORDS);
    private static LastWords lastWords = null;
    private final Object lock = new Object();
    private Activity activity;

    public static synchronized LastWords getInstance() {
        if (lastWords == null) lastWords = new LastWords();
        return lastWords;
    }

    public void enqueueLastWords(StringBuilder lastWord) {
        synchronized (lock) {
            lastWordsQueue.enqueue(lastWord);
        }
    }

    public void reportLastWords() {
        lastWordsQueue.reportLastWords();
        sendCrashBroadcast();
    }

    public void dequeueLastWords() {
        lastWordsQueue.dequeue();
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    private void sendCrashBroadcast() {
        Intent intent = new Intent(CRASH_BROADCAST);
        activity.sendBroadcast(intent);
    }
}
