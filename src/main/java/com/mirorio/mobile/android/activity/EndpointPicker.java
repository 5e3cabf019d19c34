/*
 * Lets an internal user point the app at one of several API environments, or at a custom
 * subdomain, and then returns to the login screen. Each button handler builds a base URL and
 * passes it to setEndpoint, which stores it in apiManager.
 */
package com.mirorio.mobile.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;

public class EndpointPicker extends MainActivity {
    @BindView(R.id.customEndpointEditText)
    EditText customEndpointEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        isPublicScreen = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endpoint_picker);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.productionButton)
    void productionClicked() {
        setEndpoint("https://www.payroll-api.example/api/");
    }

    @OnClick(R.id.developmentButton)
    void developmentClicked() {
        setEndpoint("https://www.payroll-api.example/apitest/");
    }

    @OnClick(R.id.sandboxButton)
    void sandboxClicked() {
        setEndpoint("https://sandbox.payroll-api.example/api/");
    }

    @OnClick(R.id.stagingButton)
    void stagingClicked() {
        setEndpoint("https://staging.payroll-api.example/api/");
    }

    @OnClick(R.id.customEndpointButton)
    void customEndpointButtonClicked() {
        String subdomain = customEndpointEditText.getText().toString();

        // An empty entry only shows a prompt; otherwise the text becomes the leftmost host label,
        // so "demo" gives a demo host under the fixed domain with the /api/ path.
        if (subdomain == null || subdomain.isEmpty()) {
            Toast.makeText(this, R.string.enter_subdomain, Toast.LENGTH_LONG).show();
        } else {
            String customEndpoint = "https://" + subdomain + ".payroll-api.example/api/";
            setEndpoint(customEndpoint);
        }
    }

    private void setEndpoint(String endpoint) {
        apiManager.setAPIPath(endpoint);
        // The toast shows the path read back from apiManager, confirming what was stored;
        // CLEAR_TOP then finishes any activities above an existing login screen, so login comes
        // back to the top of the stack.
        Toast.makeText(this, apiManager.getAPIPath(), Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
