/*
 * Lists manager tasks for the selected workspace and lets the user open or delete them.
 * refreshData fetches the tasks and, on the UI thread, stores them in tasks and builds the
 * adapter. A row tap, delivered either by the list's item click or by the row's swipe listener,
 * reaches listViewItemClicked. That method loads and opens only time-off requests and shows a
 * toast for every other task. Adapter rows and tasks share positions, so every index read from a
 * row must match tasks as it was when the adapter was built.
 */
package com.mirorio.mobile.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.OnSwipeTouchListener;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.api.model.SiteMessage;
import com.mirorio.mobile.android.api.model.TimeOffRequest;
import com.mirorio.mobile.android.api.model.Workspace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TasksActivity extends MainActivity {

	@BindView(R.id.taskList) ListView taskListView;

	/**
	 * Null until the first successful load. After that, each reload replaces the whole list.
	 */
	private List<SiteMessage> tasks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewStub stub = findViewById(R.id.content_frame);
		if (stub != null) {
			stub.setLayoutResource(R.layout.activity_tasks);
			stub.inflate();
		}

		ButterKnife.bind(this);

		setTitle("Tasks");

		refreshData();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Manager Tasks").putContentType("Screen"));
	}

	private void refreshData() {
		Workspace workspace = Workspaces.getSelectedWorkspace();
		if (workspace == null) return;

		// A failed or unsuccessful request leaves the current list and adapter unchanged.
		showProgressDialog(R.string.loading_tasks);
		apiManager.getTasks(workspace.getWorkspaceID(), workspace.getEmployeeID(), new okhttp3.Callback() {
			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				hideProgressDialog();
				displayToast("Failed to load. Please try again later.", Toast.LENGTH_LONG);
				App.logError("Failed to load manager tasks");
			}

			@Override
			public void onResponse(okhttp3.Call call, okhttp3.Response response) {
				hideProgressDialog();
				if (response.isSuccessful()) {
					final JsonArray tasksJSON = APIManager.responseToJsonArray(response);
					SiteMessage[] tasks = APIManager.gson.fromJson(tasksJSON, SiteMessage[].class);
					// Arrays.asList gives a fixed-size list backed by the parsed array, and it is
					// only ever read.
					final List<SiteMessage> loaded = Arrays.asList(tasks);

					// OkHttp runs callbacks off the main thread, so the list and the adapter are
					// replaced together on the UI thread, where taps read the list.
					runOnUiThread(new Runnable() {
						public void run() {
							TasksActivity.this.tasks = loaded;
							populateList(TasksActivity.this.tasks);
						}
					});
				} else {
					App.logError(String.format(Locale.US, "Failed to load manager tasks with %d", response.code()));
					String message = "Failed to load tasks.";
					// A non-blank reason phrase is appended. For example, "Forbidden" gives
					// "Failed to load tasks. (Forbidden)".
					if (response.message() != null && !response.message().trim().equals("")) {
						message = message + " (" + response.message() + ")";
					}
					displayToast(message, Toast.LENGTH_LONG);
				}
			}
		});
	}

	@OnItemClick(R.id.taskList)
	void listViewItemClicked(int index) {
		// The case-insensitive match is the same test makeRow uses, so only rows showing the
		// chevron open a request. For example, "Time Off Request from Ann" lowercases to text that
		// contains "time off request".
		if (!(tasks.get(index).getSubject().toLowerCase().contains("time off request"))) {
			Answers.getInstance().logCustom(new CustomEvent("NonMobileTaskTap"));
			displayToast("Please visit portal.example to take action on this task");
			return;
		}
		Workspace workspace = Workspaces.getSelectedWorkspace();
		if (workspace == null) return;

		showProgressDialog(R.string.loading_time_off_request);
		// The request is looked up by the task's timeOffRequestID and handed to
		// ManagerTimeOffRequestActivity as an intent extra.
		apiManager.getTimeOffRequest(workspace.getWorkspaceID(), workspace.getEmployeeID(), tasks.get(index).getTimeOffRequestID(), new okhttp3.Callback() {
			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				hideProgressDialog();
				displayToast(R.string.load_failed_time_off_request);
				App.logError("Failed to get time off request");
			}

			@Override
			public void onResponse(okhttp3.Call call, okhttp3.Response response) {
				hideProgressDialog();
				if (response.isSuccessful()) {
					JsonObject obj = APIManager.responseToJsonObject(response);
					TimeOffRequest timeOffRequest = APIManager.gson.fromJson(obj, TimeOffRequest.class);
					Intent intent = new Intent(TasksActivity.this, ManagerTimeOffRequestActivity.class);
					intent.putExtra("timeOffRequest", timeOffRequest);
					startActivity(intent);
				} else {
					App.logError(String.format(Locale.US, "Failed to get time off request with %d", response.code()));
					displayToast(R.string.load_failed_time_off_request);
				}
			}
		});
	}

	private void populateList(List<SiteMessage> tasks) {
		// Each row map's "img" and "part1" values go to arrowImage and taskItem. "img" holds a
		// drawable ID as a string, which SimpleAdapter parses and sets as an image resource.
		List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
		for (SiteMessage task : tasks) {
			data.add(makeRow(task.getSubject()));
		}

		String[] from = {"img", "part1"};
		int[] to = {R.id.arrowImage, R.id.taskItem};

		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.listview_tasks, from, to)
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View rowView = super.getView(position, convertView, parent);

				// This touch listener handles taps on the row itself, calling listViewItemClicked
				// with the row's position. A left swipe shows the delete button and a right swipe
				// hides it.
				rowView.setOnTouchListener(new OnSwipeTouchListener(TasksActivity.this) {
					public void onSwipeLeft() {
						super.onSwipeLeft();
						rowView.findViewById(R.id.deleteTaskButton).setVisibility(View.VISIBLE);
					}

					public void onSwipeRight() {
						super.onSwipeRight();
						rowView.findViewById(R.id.deleteTaskButton).setVisibility(View.GONE);
					}

					@Override
					public void onClick() {
						listViewItemClicked(position);
					}
				});

				final View deleteButton = rowView.findViewById(R.id.deleteTaskButton);
				// The position is kept on the button's tag because rows are recycled, and it is
				// rewritten on every getView, as is the button's visibility.
				deleteButton.setTag(position);
				deleteButton.setVisibility(View.GONE);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteButton.setVisibility(View.GONE);

						final int position = (int) v.getTag();

						runOnUiThread(new Runnable() {
							public void run() {
								showProgressDialog("Removing Task...");
							}
						});

						Workspace workspace = Workspaces.getSelectedWorkspace();
						// If the selected workspace is gone or the stored position no longer fits
						// tasks, the dialog is hidden and nothing is deleted.
						if (workspace == null || TasksActivity.this.tasks.size() <= position || position < 0) {
							hideProgressDialog();
							return;
						}

						SiteMessage task = TasksActivity.this.tasks.get(position);
						// The task is removed by its messageID. The list is then reloaded from the
						// server rather than edited in place.
						apiManager.deleteTask(workspace.getWorkspaceID(), workspace.getEmployeeID(), task.getMessageID(), new okhttp3.Callback() {
							@Override public void onFailure(okhttp3.Call call, IOException e) {
								App.logError("Failed to remove manager task");
								runOnUiThread(new Runnable() {public void run() {
									hideProgressDialog();
									Toast.makeText(TasksActivity.this, "Failed to remove task, please try again later!", Toast.LENGTH_SHORT).show();
								}});
							}

							// Any HTTP response, successful or not, reloads the list; a failure is
							// logged and shown first. The reload shows and hides its own dialog.
							@Override public void onResponse(okhttp3.Call call, okhttp3.Response response) {
								response.close();
								if (!response.isSuccessful()) {
									App.logError(String.format(Locale.US, "Failed to remove manager task with %d", response.code()));
									displayToast("Failed to remove task, please try again later!");
								}
								runOnUiThread(new Runnable() {public void run() {
									refreshData();
								}});
							}
						});
					}
				});

				return rowView;
			}
		};

		taskListView.setAdapter(adapter);
	}

	/**
	 * Time-off subjects get a chevron and a prompt to tap. Every other subject gets an empty image
	 * and a prompt to use the web portal. For example, "Time off request for Bob" becomes that
	 * text followed by " Click here to review it."
	 */
	private Map<String, ?> makeRow(String content) {
		Map<String, String> row = new HashMap<String, String>();
		if (content.toLowerCase().contains("time off request")) {
			row.put("img", String.valueOf(R.drawable.ic_chevron_right_white));
			row.put("part1", content + " Click here to review it.");
		} else {
			row.put("img", String.valueOf(R.drawable.drawable_empty));
			row.put("part1", content + " Visit portal.example to review this.");
		}
		return row;
	}

}
