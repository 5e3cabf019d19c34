/*
 * Base screen that hosts the navigation drawers and provides protected helpers for titles, toasts
 * and a progress dialog. onCreate loads the drawer layout, the company preferences and a progress
 * dialog. It then builds the left menu from the selected workspace's modules and, only when there
 * is more than one workspace, the right workspace picker. onResume logs the user out when the
 * screen is not public and the "isLoggedIn" preference is false. The toast and progress dialog
 * helpers post their work to the UI thread, so network callbacks such as those in LeftSideMenu can
 * call them directly.
 */
package com.mirorio.mobile.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.Workspace;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private TextView txtTitle;

    /**
     * Assigned only when the layout holds drawer_layout; onResume reads it.
     */
    protected SharedPreferences companyPref;
    protected APIManager apiManager;
    /**
     * Left false here; when it is true, onResume skips the logged-in check.
     */
    protected boolean isPublicScreen = false;

    private ProgressDialog progressDialog;
    private DrawerLayout mainLayout;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mainLayout = findViewById(R.id.drawer_layout);
        // The title, preferences, dialog and drawers are set up only when the layout holds the
        // drawer.
        if (mainLayout != null) {
            txtTitle = mainLayout.findViewById(R.id.main_header).findViewById(R.id.txtTitleBar);
            companyPref = getApplicationContext().getSharedPreferences("CompanyPref", Context.MODE_PRIVATE);
            progressDialog = new ProgressDialog(this);
            initDrawers();

            Intent intent = getIntent();
            boolean firstTimeLogin = intent.getBooleanExtra("firstTimeLogin", false);
            if (firstTimeLogin) {
                // Open the menu only once after the first login.
                intent.putExtra("firstTimeLogin", false);
                mainLayout.openDrawer(Gravity.START);
            }
        }

        apiManager = new APIManager(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Logs out on every resume while the "isLoggedIn" flag is false or missing. An
            // IllegalArgumentException from resuming or from logout is printed and ignored.
            if (!isPublicScreen && !companyPref.getBoolean("isLoggedIn", false)) {
                Workspaces.logout(this, companyPref);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the dialog when leaving the screen so that it is not left showing over a paused
        // activity.
        hideProgressDialog();
    }

    protected void setTitle(String title) {
        txtTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        txtTitle.setText(titleId);
    }

    protected void displayToast(String message) {
        displayToast(message, Toast.LENGTH_SHORT);
    }

    protected void displayToast(int resId) {
        String message = getString(resId);
        displayToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Can be called from any thread. The progress dialog is hidden before the toast appears, so an
     * error toast also ends a pending load.
     */
    protected void displayToast(final String message, final int toastDuration) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Toast.makeText(MainActivity.this, message, toastDuration).show();
            }
        });
    }

    public void showProgressDialog(int stringResId) {
        final String progressDialogTitle = getString(stringResId);
        showProgressDialog(progressDialogTitle);
    }

    public void showProgressDialog(final String progressDialogTitle) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when the dialog is already showing, so a second call keeps the
                // first title. It also does nothing once the activity is finishing.
                if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
                    try {
                        progressDialog.setTitle(progressDialogTitle);
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void hideProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A finishing activity still dismisses its dialog, so the dialog's window does not
                // outlive it. Exceptions are swallowed so a dialog whose window is gone does not
                // crash.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Hides the soft keyboard only when a view has focus and the input method is accepting text.
     */
    void hideKeyboard() {
        Window window = getWindow();
        if (window != null) {
            View focusedView = window.getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMgr != null) {
                    if (inputMgr.isAcceptingText()) {
                        inputMgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                }
            }
        }
    }

    private void initDrawers() {
        ArrayList<String> availableModules = Workspaces.getAvailableModules();
        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
        // False when no workspace is selected.
        Boolean isManagerCenterVisible = (selectedWorkspace != null && selectedWorkspace.isManagerCenterVisible());

        // Initialize the drawer where the main menu lives (a.k.a. -- the left side)
        ListView drawerList = findViewById(R.id.left_drawer);
        if (availableModules != null && drawerList != null) {
            // LeftSideMenu also looks up and wires the drawer header and buttons, so those are set
            // up only when the module list and the list view both exist.
            LeftSideMenu leftSideMenu = new LeftSideMenu(this, availableModules,
                    Workspaces.getSelectedWorkspaceIsManger(), isManagerCenterVisible);

            drawerList.setAdapter(leftSideMenu);
        }

        // Now initialize the drawer used to select which company to use (a.k.a. -- the right side).
        drawerList = findViewById(R.id.right_drawer);
        // The right drawer is for picking a workspace. With one workspace or none, it is locked
        // closed and its button is hidden, so no swipe can open it.
        if (Workspaces.size() > 1) {
            if (drawerList != null) {
                RightSideMenu rightSideMenu = new RightSideMenu(this, Workspaces.getAvailableWorkspaceNames());
                drawerList.setAdapter(rightSideMenu);
            }
        } else {
            // Hide the right menu button and prevent swipe from right to left.
            View header = findViewById(R.id.main_header);
            if (header != null) {
                View rightMenuBtn = header.findViewById(R.id.rightMenuButton);
                mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                rightMenuBtn.setVisibility(View.GONE);
            }
        }
    }
}
