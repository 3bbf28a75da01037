package analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Stand-in for the analytics SDK's client: it keeps each captured event in a list instead of sending it. */
public class PostHogClient {
    public final List<Event> events = new ArrayList<>();

    public void capture(String event, String distinctId, Map properties, Map userProperties, Map groups, Date timestamp) {
        events.add(new Event(event, properties, timestamp));
    }

    public static final class Event {
        public final String name;
        public final Map properties;
        public final Date timestamp;

        Event(String name, Map properties, Date timestamp) {
            this.name = name;
            this.properties = properties;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return name + " at " + timestamp.getTime() + ": " + properties;
        }
    }
}
