// Stand-in for com.crashlytics.android.answers.CustomEvent (not served by any registry).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    Map<String, Object> getPredefinedAttributes() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", eventName);
        return map;
    }
}
