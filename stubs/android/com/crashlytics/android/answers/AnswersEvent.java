// Stand-in for Answers' event base class, com.crashlytics.android.answers.AnswersEvent
// (not served by any registry): keeps custom attributes; setters chain as the subclass type.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    private final Map<String, Object> customAttributes = new LinkedHashMap<>();

    public T putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return self();
    }

    public T putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return self();
    }

    /** The attributes set so far, in insertion order (used for the log line). */
    Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    /** Event-specific fields for the log line. */
    Map<String, Object> getPredefinedAttributes() {
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    @Override
    public String toString() {
        Map<String, Object> all = new LinkedHashMap<>(getPredefinedAttributes());
        all.putAll(customAttributes);
        return getClass().getSimpleName() + all;
    }
}
