// Stand-in for com.crashlytics.android.answers.SearchEvent (not served by any registry).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    private String query;

    public SearchEvent putQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    Map<String, Object> getPredefinedAttributes() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("query", query);
        return map;
    }
}
