// Stand-in for com.crashlytics.android.answers.ContentViewEvent (not served by any registry).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Answers' ContentViewEvent, this stub has no putContentId.
 */
public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    private String contentName;
    private String contentType;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    Map<String, Object> getPredefinedAttributes() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("contentName", contentName);
        map.put("contentType", contentType);
        return map;
    }
}
