// Stand-in for com.crashlytics.android.answers.LoginEvent (not served by any registry).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoginEvent extends AnswersEvent<LoginEvent> {
    private String method;
    private Boolean success;

    public LoginEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    Map<String, Object> getPredefinedAttributes() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("method", method);
        map.put("success", success);
        return map;
    }
}
