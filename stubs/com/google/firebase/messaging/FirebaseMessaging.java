// Stand-in for Cloud Messaging's FirebaseMessaging: keeps the set of subscribed topics in memory.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9_.~%-]{1,900}");
    private static FirebaseMessaging instance;
    private static Object app;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        // One instance per app process: under Robolectric each test starts a new Application.
        if (instance == null || app != ActivityThread.currentApplication()) {
            app = ActivityThread.currentApplication();
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    private static String check(String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return topic;
    }

    /**
     * The topic is only recorded in memory; nothing reaches the messaging service as it does with
     * the real client.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(check(topic));
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(check(topic));
    }

    /**
     * The real class has no getTopics.
     */
    public synchronized Set<String> getTopics() {
        return Collections.unmodifiableSet(new HashSet<>(topics));
    }
}
