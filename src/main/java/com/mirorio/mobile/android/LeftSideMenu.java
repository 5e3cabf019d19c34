/*
 * Builds the navigation drawer's menu for MainActivity. The constructor extends the caller's
 * module list with section headers and manager entries, wires the drawer header, settings, logout
 * and menu button views, and starts loading the logged-in employee's name and thumbnail. As a
 * BaseAdapter it draws each menu string as a row with an icon or a header style, and a tap on a
 * row goes through selectItem to start a screen. "Time Entry" instead fetches clocked-in events
 * and, on the UI thread, picks one of two time entry screens from the first event, records
 * clock-in state in the shared "CompanyPref" preferences, and finishes MainActivity.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.activity.ClockedInEmployeesActivity;
import com.mirorio.mobile.android.activity.DocumentUploadActivity;
import com.mirorio.mobile.android.activity.EmployeesActivity;
import com.mirorio.mobile.android.activity.ManagerTimeOffActivity;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.ReceiptUploadActivity;
import com.mirorio.mobile.android.activity.SettingsActivity;
import com.mirorio.mobile.android.activity.TasksActivity;
import com.mirorio.mobile.android.activity.TaxFormActivity;
import com.mirorio.mobile.android.activity.TimeEntryActivity;
import com.mirorio.mobile.android.activity.TimeEntryActivity2;
import com.mirorio.mobile.android.activity.TimeOffActivity;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.Employee;
import com.mirorio.mobile.android.api.model.EmployeeProfilePicture;
import com.mirorio.mobile.android.api.model.TimeEntryEvent;
import com.mirorio.mobile.android.api.model.Workspace;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LeftSideMenu extends BaseAdapter {

    /**
     * The list object the caller passed, after the constructor's insertions; getCount, getItem and
     * getView all read it by position, so its order is the row order.
     */
    private ArrayList<String> menuItems;
    private MainActivity parentContext;
    private APIManager apiManager;
    private SharedPreferences companyPref;
    /**
     * Profile thumbnail in the drawer header; loadCurrentEmployee hides it and shows it again only
     * after a picture has been downloaded and decoded.
     */
    private ImageView imageView;
    /**
     * Set by loadCurrentEmployee. It is null when no workspace is selected, when the user is
     * year-end-forms-only, or when the workspace has no logged-in employee; in those cases
     * Settings is opened without an "employeeID" extra.
     */
    private Employee employee;

    /**
     * The context must be a MainActivity or the cast throws, and its layout must already hold the
     * drawer views looked up here. imageView is found before initializeLayout runs because
     * loadCurrentEmployee hides it and later fills it.
     */
    LeftSideMenu(Activity context, ArrayList<String> aMenuItems, boolean toggleManagerCenterModules, boolean isManagerCenterVisible) {
        parentContext = (MainActivity) context;
        apiManager = new APIManager(parentContext);
        companyPref = parentContext.getApplicationContext().getSharedPreferences("CompanyPref", Context.MODE_PRIVATE);
        DrawerLayout mainLayout = parentContext.findViewById(R.id.drawer_layout);
        imageView = parentContext.findViewById(R.id.imgProfileThumbnail);
        initializeLayout(mainLayout);
        // Headers and manager entries are added only when both flags are true, and the passed list
        // is changed in place. Example: ["Pay Statements", "Time Entry"] becomes ["Employee", "Pay
        // Statements", "Time Entry", "Manager", "Tasks", "Time Off Requests", "Employees",
        // "Clocked In Employees"].
        if (toggleManagerCenterModules && isManagerCenterVisible) {
            aMenuItems.add(0, "Employee");
            aMenuItems.add("Manager");
            aMenuItems.add("Tasks");
            aMenuItems.add("Time Off Requests");
            aMenuItems.add("Employees");
            aMenuItems.add("Clocked In Employees");
        }
        menuItems = aMenuItems;

        // Tapping the thumbnail opens Settings the same way as the settings row. It reads employee
        // at tap time, so it sees whatever loadCurrentEmployee left there.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parentContext, SettingsActivity.class);
                if (employee != null) {
                    intent.putExtra("employeeID", employee.getEmployeeID());
                }
                parentContext.startActivity(intent);
            }
        });
    }

    /**
     * Loads the header before attaching listeners. Each listener captures mainLayout and the left
     * drawer so that it can close or open the drawer.
     */
    private void initializeLayout(final DrawerLayout mainLayout) {
        loadCurrentEmployee();

        final LinearLayout leftDrawerLayout = parentContext.findViewById(R.id.left_menu_drawer);
        ListView drawerList = leftDrawerLayout.findViewById(R.id.left_drawer);
        View logoutView = parentContext.findViewById(R.id.logoutView);
        final View settingsView = parentContext.findViewById(R.id.settingsView);
        View leftMenuButton = parentContext.findViewById(R.id.leftMenuButton);

        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parentContext, SettingsActivity.class);
                if (employee != null) {
                    intent.putExtra("employeeID", employee.getEmployeeID());
                }
                parentContext.startActivity(intent);
            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Workspaces.logout(parentContext, companyPref);
                mainLayout.closeDrawer(leftDrawerLayout);
            }
        });

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The row's string is what selectItem switches on, so row text and the switch
                // labels must match exactly; the drawer is closed after the item is handled.
                if (pos >= 0) {
                    LeftSideMenu.this.selectItem(parent.getItemAtPosition(pos).toString());
                    mainLayout.closeDrawer(leftDrawerLayout);
                }
            }
        });

        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open soft keyboard is hidden before the drawer slides in from the start
                // edge.
                if (parentContext != null) {
                    parentContext.hideKeyboard();
                }
                mainLayout.openDrawer(Gravity.START);
            }
        });
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int i) {
        return menuItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Reuses convertView when one is given, so every style a row can take must be set or reset on
     * each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = parentContext.getLayoutInflater();
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_left, parent, false);
        }
        LinearLayout rowBack = rowView.findViewById(R.id.layoutLeft);
        ImageView img = rowView.findViewById(R.id.imgLeft);
        TextView txt = rowView.findViewById(R.id.txtLeft);

        String menuItem = menuItems.get(position);
        txt.setText(menuItem);

        // Default green and blue header colours, replaced by the selected workspace's theme
        // strings when those are present. Color.parseColor throws IllegalArgumentException for a
        // string it cannot parse.
        int themePrimary = Color.parseColor("#00783E");
        int managerTheme = Color.parseColor("#0070C0");
        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
        if (selectedWorkspace != null) {
            String themePrimaryTxt = selectedWorkspace.getColorThemePrimary();
            if (themePrimaryTxt != null) {
                themePrimary = Color.parseColor(themePrimaryTxt);
            }
            String managerTxt = selectedWorkspace.getColorThemeManager();
            if (managerTxt != null) {
                managerTheme = Color.parseColor(managerTxt);
            }
        }

        // A reused row may have been drawn as a header or an unknown item, so its look is reset
        // first.
        img.setVisibility(View.VISIBLE);
        rowView.setBackground(null);
        txt.setTypeface(null, Typeface.NORMAL);
        // setOnClickListener(null) on a header row still marks the view clickable, which stops the
        // ListView from delivering item clicks for it. Clearing clickable here lets a reused row
        // receive item clicks again.
        rowView.setClickable(false);

        // The string is first mapped to a number, and the number then picks the look. A string
        // that is not listed keeps -1 and falls to the default case. A new menu item needs a case
        // here and, if it opens a screen, one in selectItem.
        int rowType = -1;
        switch(menuItems.get(position)) {
            case "Employee":
                rowType = 0;
                break;
            case "Manager":
                rowType = 1;
                break;
            case "Pay Statements":
                rowType = 2;
                break;
            case "Tax Forms":
                rowType = 3;
                break;
            case "Receipt Upload":
                rowType = 4;
                break;
            case "Document Upload":
                rowType = 5;
                break;
            case "Time Entry":
                rowType = 6;
                break;
            case "Time Off":
                rowType = 7;
                break;
            case "Tasks":
                rowType = 8;
                break;
            case "Time Off Requests":
                rowType = 9;
                break;
            case "Employees":
                rowType = 10;
                break;
            case "Clocked In Employees":
                rowType = 11;
                break;
            case "About Mirorio":
                rowType = 12;
                break;
            case "Terms of Use":
                rowType = 13;
                break;
            case "Log Out":
                rowType = 14;
                break;
            default:
                break;
        }

        switch (rowType) {
            case 0:
                // Section header row for the employee modules.
                img.setVisibility(View.GONE);
                rowView.setBackgroundColor(themePrimary);
                txt.setTypeface(null, Typeface.BOLD);
                rowView.setOnClickListener(null);
                break;
            case 1:
                // Section header row for the manager modules.
                img.setVisibility(View.GONE);
                rowView.setBackgroundColor(managerTheme);
                txt.setTypeface(null, Typeface.BOLD);
                rowView.setOnClickListener(null);
                break;
            case 2:
                img.setImageResource(R.drawable.paystatement_icon);
                break;
            case 3:
                img.setImageResource(R.drawable.paystatement_icon);
                break;
            case 4:
                img.setImageResource(R.drawable.receipt_icon);
                break;
            case 5:
                img.setImageResource(R.drawable.document_icon);
                break;
            case 6:
                img.setImageResource(R.drawable.time_icon);
                break;
            case 7:
                img.setImageResource(R.drawable.timeoff_icon);
                break;
            case 8:
                img.setImageResource(R.drawable.tasks_icon);
                break;
            case 9:
                img.setImageResource(R.drawable.timeoff_icon);
                break;
            case 10:
                img.setImageResource(R.drawable.employees_icon);
                break;
            case 11:
                img.setImageResource(R.drawable.time_icon);
                break;
            case 12:
                img.setImageResource(R.drawable.mirorio_icon);
                break;
            case 13:
                img.setImageResource(R.drawable.terms_icon);
                break;
            case 14:
                img.setImageResource(R.drawable.logout_icon);
                break;
            default:
                // Unknown strings get a dark grey background on the inner layout rather than on
                // the row view itself.
                rowBack.setBackgroundColor(Color.parseColor("#303030"));
                break;
        }

        return rowView;
    }

    /**
     * Starts the screen for a menu string. "Time Entry" opens no screen here:
     * refreshTimeEntryEvents picks one after a network call. Strings without a case, such as the
     * headers, "About Mirorio" and "Terms of Use", do nothing.
     */
    private void selectItem(String selectedItem) {
        // Stays null for items that start no screen directly, so nothing is launched for them.
        Intent intent = null;

        switch (selectedItem) {
            case "Pay Statements":
                intent = new Intent(parentContext, PayStatementsActivity.class);
                break;
            case "Tax Forms":
                intent = new Intent(parentContext, TaxFormActivity.class);
                break;
            case "Receipt Upload":
                intent = new Intent(parentContext, ReceiptUploadActivity.class);
                break;
            case "Document Upload":
                intent = new Intent(parentContext, DocumentUploadActivity.class);
                break;
            case "Time Entry":
                refreshTimeEntryEvents();
                break;
            case "Time Off":
                intent = new Intent(parentContext, TimeOffActivity.class);
                break;
            case "Tasks":
                intent = new Intent(parentContext, TasksActivity.class);
                break;
            case "Time Off Requests":
                intent = new Intent(parentContext, ManagerTimeOffActivity.class);
                break;
            case "Employees":
                intent = new Intent(parentContext, EmployeesActivity.class);
                break;
            case "Clocked In Employees":
                intent = new Intent(parentContext, ClockedInEmployeesActivity.class);
                break;
            case "Log Out":
                // Records a custom "Logout" event through Answers before logging out; no screen is
                // opened.
                Answers.getInstance().logCustom(new CustomEvent("Logout"));
                Workspaces.logout(parentContext, null);
                break;
            default:
                break;
        }

        if (intent != null) {
            parentContext.startActivity(intent);
        }
    }

    /**
     * Fills the drawer header. With a selected workspace and a user who is not
     * year-end-forms-only, it shows the workspace's logged-in employee and requests that
     * employee's picture. Otherwise it shows the saved "UserName" (empty if none) and clears
     * employee.
     */
    private void loadCurrentEmployee() {
        TextView txtNameTitle = parentContext.findViewById(R.id.left_menu_drawer).
                findViewById(R.id.leftMenuHeader).findViewById(R.id.txtEmployeeName);
        txtNameTitle.setTextColor(Color.WHITE);
        imageView.setVisibility(View.GONE); // Hide until we find an employee picture for a picture to be shown
        Workspace selectedWorkspace = Workspaces.getSelectedWorkspace();
        if (selectedWorkspace != null && !Workspaces.isYearEndFormsOnlyUser()) {
            employee = selectedWorkspace.getLoggedInEmployee();
            if (employee == null) {
                // With no employee, the name text keeps whatever it held and the thumbnail stays
                // hidden.
                return;
            }
            txtNameTitle.setText(employee.getFullName());

            // Now get the current employee's profile picture
            apiManager.getEmployeePicture(employee.getEmployeeID(), selectedWorkspace.getWorkspaceID(),
                    selectedWorkspace.getEmployeeID(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The callback runs off the UI thread, so the log and the toast are
                            // posted to it; the thumbnail stays hidden.
                            parentContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = "Unable to load current profile picture.";
                                    App.logError(msg);
                                    Toast.makeText(parentContext, msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Only a successful response is parsed. Any other response is closed
                            // without a message, and the thumbnail stays hidden.
                            if (response.isSuccessful()) {
                                final JsonObject jsonObject = APIManager.responseToJsonObject(response);
                                final EmployeeProfilePicture employeePicture =
                                        APIManager.gson.fromJson(jsonObject, EmployeeProfilePicture.class);
                                // The thumbnail is downloaded here, off the UI thread; only showing
                                // it is posted.
                                try {
                                    // Any IOException from building the URL or downloading the
                                    // image is only printed, and the thumbnail then stays hidden.
                                    URL url = new URL(employeePicture.getProfilePictureCDNThumbnail());
                                    final Bitmap bmp;
                                    try (InputStream thumbnail = url.openConnection().getInputStream()) {
                                        // decodeStream returns null for data it cannot decode.
                                        // Try-with-resources closes the stream once decoding ends.
                                        bmp = BitmapFactory.decodeStream(thumbnail);
                                    }
                                    parentContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setImageBitmap(bmp);
                                            imageView.setVisibility(View.VISIBLE); // Show the profile picture
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                response.close();
                            }
                        }
                    });
        } else {
            final String userName = companyPref.getString("UserName", "");
            employee = null;
            txtNameTitle.setText(userName);
        }
    }

    /**
     * Shows a progress dialog, requests the clocked-in time entry events, and replaces
     * MainActivity with the time entry screen that matches the latest state. MainActivity's show
     * and hide methods post to the UI thread, so they are called directly from the callback
     * thread.
     */
    private void refreshTimeEntryEvents() {
        parentContext.showProgressDialog("Loading Time Entry Module...");
        apiManager.getClockedInTimeEntryEvents(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                parentContext.hideProgressDialog();
                parentContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(parentContext, "Failed to get time entry events.", Toast.LENGTH_LONG).show();
                        App.logError("Failed to get time entry events ");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                parentContext.hideProgressDialog();
                final boolean successful = response.isSuccessful();
                if (!successful) {
                    // A failed status is logged, but the body is still parsed because the error
                    // message shown to the user comes from that same JSON.
                    App.logError(String.format(Locale.US, "Failed to get time entry events with %d", response.code()));
                }
                JsonElement jsonElement = APIManager.responseToJsonElement(response);
                final JsonArray timeEntryEventsJson = APIManager.jsonElementToArray(jsonElement);
                final String errorMessage = APIManager.errorMessageFromJsonElement(jsonElement);
                final TimeEntryEvent[] timeEntryEvents = APIManager.gson.fromJson(timeEntryEventsJson, TimeEntryEvent[].class);
                parentContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!successful) {
                            Toast.makeText(parentContext, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            List<TimeEntryEvent> timeEventsList = Arrays.asList(timeEntryEvents);
                            TimeEntryEvent mostRecentEvent = null;
                            if (timeEventsList.size() > 0) {
                                // The first array element is taken as the most recent event.
                                mostRecentEvent = timeEventsList.get(0);
                            }

                            // "Start Lunch" means clocked in and at lunch; "Clock In" means
                            // clocked in and not at lunch; both open TimeEntryActivity2. Any other
                            // event type starts nothing and leaves the preferences and
                            // MainActivity as they were.
                            if (mostRecentEvent != null) {
                                if (mostRecentEvent.getEventType().equals("Start Lunch")) {
                                    SharedPreferences.Editor editor = companyPref.edit();
                                    editor.putBoolean("clockedIn", true);
                                    editor.putBoolean("goneForLunch", true);
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk later, so the next screen reading CompanyPref
                                    // already sees these flags.
                                    editor.apply();

                                    Intent timeEntryIntent = new Intent(parentContext, TimeEntryActivity2.class);
                                    timeEntryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    timeEntryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    parentContext.startActivity(timeEntryIntent);
                                    // MainActivity is finished so that the time entry screen
                                    // replaces it.
                                    parentContext.finish();
                                } else if (mostRecentEvent.getEventType().equals("Clock In")) {
                                    SharedPreferences.Editor editor = companyPref.edit();
                                    editor.putBoolean("clockedIn", true);
                                    editor.putBoolean("goneForLunch", false);
                                    editor.apply();

                                    Intent timeEntryIntent = new Intent(parentContext, TimeEntryActivity2.class);
                                    timeEntryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    timeEntryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    parentContext.startActivity(timeEntryIntent);
                                    parentContext.finish();
                                }
                            } else {
                                // No events means not clocked in, so both flags are cleared and
                                // TimeEntryActivity opens instead of TimeEntryActivity2.
                                SharedPreferences.Editor editor = companyPref.edit();
                                editor.putBoolean("clockedIn", false);
                                editor.putBoolean("goneForLunch", false);
                                editor.apply();

                                Intent timeEntryIntent = new Intent(parentContext, TimeEntryActivity.class);
                                timeEntryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                timeEntryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                parentContext.startActivity(timeEntryIntent);
                                parentContext.finish();
                            }
                        }
                    }
                });
            }
        });
    }
}
