// Stand-in for the Kochava attribution SDK (com.kochava.base.Tracker): no attribution server here, so
// configure() keeps the app GUID and sendEvent() keeps each event in memory (see getEvents()) and logs it.
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the Kochava SDK, nothing is sent anywhere. EVENTS is never cleared, so it grows for the
 * life of the process. getEvents() copies it while holding the list's own lock, because iterating
 * a synchronized list needs that lock.
 */
public final class Tracker {
    private static final String TAG = "Tracker";
    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static volatile String appGuid;

    private Tracker() {
    }

    public static void configure(Configuration configuration) {
        appGuid = configuration.appGuid;
        Log.d(TAG, "configured, app GUID " + appGuid);
    }

    public static void sendEvent(Event event) {
        if (appGuid == null) Log.w(TAG, "event sent before configure()");
        EVENTS.add(event);
        Log.d(TAG, "event " + event);
    }

    /** The events sent so far in this process, oldest first. */
    public static List<Event> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static final class Configuration {
        private final Context context;
        private String appGuid;

        public Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }
    }

    public static final class Event {
        private final int type;
        private String name;
        private Double price;
        private String receiptData;
        private String receiptSignature;

        public Event(int type) {
            this.type = type;
        }

        public Event setName(String name) {
            this.name = name;
            return this;
        }

        public Event setPrice(double price) {
            this.price = price;
            return this;
        }

        public Event setGooglePlayReceipt(String receiptData, String receiptSignature) {
            this.receiptData = receiptData;
            this.receiptSignature = receiptSignature;
            return this;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public Double getPrice() {
            return price;
        }

        public String getReceiptData() {
            return receiptData;
        }

        public String getReceiptSignature() {
            return receiptSignature;
        }

        @Override
        public String toString() {
            return "Event{type=" + type + ", name=" + name + ", price=" + price
                    + (receiptData != null ? ", with Google Play receipt" : "") + "}";
        }
    }
}
