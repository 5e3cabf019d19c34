/*
 * Shows an employee's time-off balances and past requests for the selected workspace, one time-off
 * code at a time. On creation the screen fetches the time-off options, caches them in Workspaces
 * and fills the code spinner; only after that succeeds does it fetch the requests. Picking a
 * spinner entry looks up the balance at the same index in the cached options, shows its current
 * and available balances, and filters the stored requests to that code for the list. The spinner
 * index is also passed on when the user opens the request screen.
 */
package com.mirorio.mobile.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mirorio.mobile.android.App;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.Workspaces;
import com.mirorio.mobile.android.api.model.TimeOffBalance;
import com.mirorio.mobile.android.api.model.TimeOffOptions;
import com.mirorio.mobile.android.api.model.TimeOffRequest;
import com.mirorio.mobile.android.api.model.Workspace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every network callback hands its UI work to runOnUiThread, so the fields below are only read and
 * written on the UI thread.
 */
public class TimeOffActivity extends MainActivity {
	@BindView(R.id.timeOffTableHeader)
	LinearLayout timeOffTableHeader;
	@BindView(R.id.layout)
	LinearLayout layout;
	@BindView(R.id.emptyDataSetLabel)
	TextView emptyDataSetLabel;
	@BindView(R.id.btnRequestTimeOff)
	LinearLayout requestButton;
	@BindView(R.id.textCurrBal)
	TextView txtCurrBal;
	@BindView(R.id.txtAvailBal)
	TextView txtAvailBal;
	@BindView(R.id.listView3)
	ListView listView;
	@BindView(R.id.spnTimeOffCode1)
	Spinner spnTimeOffCode;
	@BindView(R.id.balancesLayout)
	LinearLayout balancesLayout;
	@BindView(R.id.currentBalanceSection)
	LinearLayout currentBalanceSection;
	@BindView(R.id.availableBalanceSection)
	View availableBalanceSection;

	private ArrayAdapter<String> spinnerAdapter;
	/**
	 * Spinner position, reused as an index into the cached balance list and sent to the next
	 * screen under "SelectedPosition".
	 */
	private int selectedTimeOffCodeIndex;
	/**
	 * Code the list is filtered by; null until a balance has been chosen, which makes the filtered
	 * list empty.
	 */
	private String selectedTimeOffCode;
	/**
	 * Full unfiltered server result, kept so a new code can be applied without another request.
	 */
	private List<TimeOffRequest> timeOffRequests;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base layout holds a stub where each screen places its own content; binding must come
		// after the inflate, or the bound views would not exist yet.
		ViewStub stub = findViewById(R.id.content_frame);
		if (stub != null) {
			stub.setLayoutResource(R.layout.time_off);
			stub.inflate();
		}
		ButterKnife.bind(this);

		setTitle("Time Off");

		Workspace workspace = Workspaces.getSelectedWorkspace();
		// With no selected workspace the available balance stays visible, and
		// refreshTimeOffOptions then shows the empty message.
		if (workspace != null && workspace.hideTimeOffAvailableBalance()) {
			availableBalanceSection.setVisibility(View.GONE);
			currentBalanceSection.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		refreshTimeOffOptions();

		// The spinner may have no adapter yet here, because the options arrive asynchronously.
		spnTimeOffCode.setSelection(0);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Time Off First").putContentType("Screen"));
	}

	@OnClick(R.id.btnRequestTimeOff)
	void onRequestTimeOffButtonClick() {
		Intent i = new Intent(this, TimeOffActivity2.class);
		i.putExtra("SelectedPosition", this.selectedTimeOffCodeIndex);
		startActivity(i);
	}

	/**
	 * A stale index can fall outside the list; the balance labels are then left as they were, but
	 * the list is still rebuilt with the previously chosen code.
	 */
	void onSpinnerItemSelected(int selectedTimeOffCodeIndex) {
		this.selectedTimeOffCodeIndex = selectedTimeOffCodeIndex;

		// Reads the options cached by refreshTimeOffOptions, so nothing is shown before that
		// response has been stored.
		TimeOffOptions timeOffOptions = Workspaces.getTimeOffOptions();
		if (timeOffOptions == null) return;

		List<TimeOffBalance> timeOffBalances = timeOffOptions.getTimeOffBalances();
		if (timeOffBalances != null && timeOffBalances.size() > this.selectedTimeOffCodeIndex) {
			TimeOffBalance timeOffBalance = timeOffBalances.get(this.selectedTimeOffCodeIndex);

			this.selectedTimeOffCode = timeOffBalance.getTimeOffCode();

			String strCurrentBalance = String.format(getString(R.string.decimal_format), timeOffBalance.getCurrentBalance());
			String strAvailableBalance = String.format(getString(R.string.decimal_format), timeOffBalance.getAvailableBalance());

			txtCurrBal.setText(strCurrentBalance);
			txtAvailBal.setText(strAvailableBalance);
		}

		setCurrentTimeOffCode(this.selectedTimeOffCode);
	}

	/**
	 * Private functions
	 */

	private void setCurrentTimeOffCode(String timeOffCode) {
		this.selectedTimeOffCode = timeOffCode;

		if (this.timeOffRequests == null) return;

		Collections.sort(this.timeOffRequests, new Comparator<TimeOffRequest>() {
			@Override
			public int compare(TimeOffRequest timeOffRequest, TimeOffRequest timeOffRequest1) {
				// The arguments are swapped relative to natural order to get descending dates,
				// e.g. a request starting 5 March comes before one starting 1 March.
				return timeOffRequest1.getStartDate().compareTo(timeOffRequest.getStartDate());
			}
		});

		ArrayList<TimeOffRequest> timeOffRequests = new ArrayList<>();
		// A null code skips filtering and yields an empty adapter rather than all requests.
		if (timeOffCode != null) {
			for (TimeOffRequest oneTimeOffRequest : this.timeOffRequests) {
				String timeOffCodeFromRequest = oneTimeOffRequest.getTimeOffCode();
				if (timeOffCodeFromRequest != null && timeOffCodeFromRequest.equals(timeOffCode)) {
					timeOffRequests.add(oneTimeOffRequest);
				}
			}
		}

		CustomBaseAdapter baseAdapter = new CustomBaseAdapter(timeOffRequests);
		this.listView.setAdapter(baseAdapter);
		// Scrolls to the last row, which is the oldest request after the descending sort; with no
		// rows this passes -1.
		this.listView.setSelection(timeOffRequests.size() - 1);
	}

	private void reloadList() {
		setCurrentTimeOffCode(this.selectedTimeOffCode);
	}

	/**
	 * API calls
	 */

	private void refreshTimeOffOptions() {
		// Starts the load chain: options first, then requests from inside the options callback, so
		// requests are never fetched without options.
		Workspace workspace = Workspaces.getSelectedWorkspace();
		if (workspace == null) {
			showEmptyDataSetMessage();
			return;
		}

		showProgressDialog(getString(R.string.loading_time_off_options));
		this.apiManager.getTimeOffOptions(workspace.getWorkspaceID(), workspace.getEmployeeID(), new Callback<TimeOffOptions>() {
			@Override
			public void onResponse(Call<TimeOffOptions> call, final Response<TimeOffOptions> response) {
				hideProgressDialog();
				// A null or non-2xx response ends the chain, so no request list is loaded.
				if (response == null || !response.isSuccessful()) {
					if (response != null) {
						App.logError(String.format(Locale.US, "Failed to refresh time off options with %d", response.code()));
					}
					runOnUiThread(new Runnable() {
						public void run() {
							showEmptyDataSetMessage();
						}
					});
					return;
				}

				final TimeOffOptions timeOffOptions = response.body();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (timeOffOptions != null) {
							// Caching here is what onSpinnerItemSelected later reads by index, so
							// spinner entries and balances share the same order.
							Workspaces.setTimeOffOptions(timeOffOptions);
							List<TimeOffBalance> timeOffBalances = timeOffOptions.getTimeOffBalances();
							ArrayList<String> arrayList = new ArrayList<>();
							if (timeOffBalances != null) {
								for (TimeOffBalance oneTimeOffBalance : timeOffBalances) {
									// Each entry joins the friendly name and the code, e.g.
									// "Vacation - VAC".
									arrayList.add(oneTimeOffBalance.getFriendlyName() + " - " + oneTimeOffBalance.getTimeOffCode());
								}
							}

							// With a single code there is nothing to choose, so the spinner is
							// made non-clickable and given a plain text-field look; with zero the
							// empty message follows as well.
							if (arrayList.size() < 2) {
								spnTimeOffCode.setClickable(false);
								spnTimeOffCode.setBackgroundResource(R.drawable.txtfield);
							}

							if (arrayList.size() < 1) {
								showEmptyDataSetMessage();
								return;
							}

                            spinnerAdapter = new ArrayAdapter<>(
                                    TimeOffActivity.this, android.R.layout.simple_spinner_item, arrayList);
                            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spnTimeOffCode.setAdapter(spinnerAdapter);

                            refreshTimeOffRequests();
						} else {
							showEmptyDataSetMessage();
						}
					}
				});
			}

			@Override
			public void onFailure(Call<TimeOffOptions> call, Throwable t) {
				App.logError("Failed to refresh time off options");
				hideProgressDialog();
				runOnUiThread(new Runnable() {
					public void run() {
						showEmptyDataSetMessage();
					}
				});
			}
		});
	}

	/**
	 * Posts itself to the UI thread, so it can be called from either a network callback or UI
	 * code; it hides all data controls and centres the empty label.
	 */
	private void showEmptyDataSetMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				spnTimeOffCode.setVisibility(View.GONE);
				balancesLayout.setVisibility(View.GONE);
				timeOffTableHeader.setVisibility(View.GONE);
				requestButton.setVisibility(View.GONE);
				emptyDataSetLabel.setVisibility(View.VISIBLE);
				layout.setGravity(Gravity.CENTER);
			}
		});
	}

	private void refreshTimeOffRequests() {
		Workspace workspace = Workspaces.getSelectedWorkspace();
		// Without a workspace nothing is loaded and no message is shown, leaving the list as it
		// was.
		if (workspace == null) return;

		showProgressDialog(getString(R.string.loading_time_off_requests));
		// The two false flags and five nulls are passed as the endpoint's remaining optional
		// parameters.
		this.apiManager.getTimeOffRequests(
				workspace.getWorkspaceID(),
				workspace.getEmployeeID(),
				false,
				false,
				null,
				null,
				null,
				null,
				null,
				new Callback<List<TimeOffRequest>>() {
					@Override
					public void onResponse(Call<List<TimeOffRequest>> call, Response<List<TimeOffRequest>> response) {
						hideProgressDialog();
						if (response == null || !response.isSuccessful()) {
							if (response != null) {
								App.logError("Failed to refresh time off requests");
							}

							// A failed HTTP status is routed to onFailure with a null Throwable,
							// so both paths end in the same toast.
							onFailure(call, null);
							return;
						}

						final List<TimeOffRequest> timeOffRequests = response.body();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The body may be null; setCurrentTimeOffCode then returns early
								// and leaves the current adapter in place.
								TimeOffActivity.this.timeOffRequests = timeOffRequests;
								reloadList();
							}
						});
					}

					@Override
					public void onFailure(Call<List<TimeOffRequest>> call, Throwable t) {
						App.logError("Failed to refresh time off requests");
						hideProgressDialog();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TimeOffActivity.this, R.string.load_failed_time_off_requests, Toast.LENGTH_LONG).show();
							}
						});
					}
				});
	}

	/********************************************************************************
	 * Private classes
	 */
	class CustomBaseAdapter extends BaseAdapter {

		/**
		 * Holds the already filtered rows; a null argument becomes an empty list, so getCount
		 * never fails.
		 */
		ArrayList<TimeOffRequest> array;

		CustomBaseAdapter(ArrayList<TimeOffRequest> array) {
			this.array = array;
			if (this.array == null) {
				this.array = new ArrayList<>();
			}
		}

		public int getCount() {
			return this.array.size();
		}

		public Object getItem(int i) {
			return this.array.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Rows are recycled through the view argument, and each field is overwritten only when a
		 * displayable date is found.
		 */
		public View getView(int i, View view, ViewGroup viewGroup) {
			LayoutInflater layoutInflater = getLayoutInflater();
			if (view == null) {
				view = layoutInflater.inflate(R.layout.row_time_off, viewGroup, false);
			}
			TextView textViewDate = view.findViewById(R.id.txtTimeOffDate);
			TextView textViewStartTime = view.findViewById(R.id.txtTimeOffStart);
			TextView textViewHours = view.findViewById(R.id.txtTimeOffHours);
			TextView textViewStatus = view.findViewById(R.id.txtTimeOffStatus);

			TimeOffRequest currentItem = array.get(i);
			// Rows whose code differs from the current selection are returned without being
			// filled.
			if (!TimeOffActivity.this.selectedTimeOffCode.equals(currentItem.getTimeOffCode())) return view;

			// The start time is preferred because it carries a time of day; the start date is the
			// fallback.
			Date date = currentItem.getStartTime();
			if (date == null) {
				date = currentItem.getStartDate();
			}

			if (date == null) return view;

			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getDefault());

			// Twelve-hour time in the device zone, e.g. 14:30 shows as "02:30 PM".
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
			timeFormat.setTimeZone(TimeZone.getDefault());

			textViewDate.setText(dateFormat.format(date));
			textViewStartTime.setText(timeFormat.format(date));
			// Appending an empty string converts the hours value to text.
			textViewHours.setText(currentItem.getTimeOffHours() + "");
			textViewStatus.setText(currentItem.getReviewStatus());
			return view;
		}
	}
}
