/*
 * Shows the ECG records for one chosen month in a list and lets the user pick another month or
 * delete a record. Every load goes through loadData, which turns the selected year and month into
 * a time range and asks EcgHistoryViewModel for it. Results arrive in onChanged, which refills the
 * shared ecgHistoryData list and the adapter and switches the empty-state view. A delete first
 * asks for confirmation, then calls the view model, and on success reloads the month. onCreate
 * must run initViews before initDate, because the first load needs the list and adapter to exist.
 */
package com.normezo.mdmedical.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.adapter.EcgHistoryAdapter;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.ui.customization.dialog.BirthdayDialog;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.BirthdayUtils;
import com.normezo.mdmedical.utils.DateUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.viewmodel.EcgHistoryViewModel;
import com.normezo.mdmedical.viewmodel.pojo.EcgHistoryDataVM;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EcgHistoryActivity extends BaseActivity
        implements Observer<Resource<List<EcgHistoryDataVM>>>, View.OnClickListener {

    private static final String TAG = "EcgHistoryActivity";
    /**
     * Shows the selected month; showDatePicker parses its text back to preselect the dialog.
     */
    private TextView dateText;
    private RecyclerView historyList;
    private EcgHistoryAdapter adapter;
    /**
     * The one list instance handed to the adapter, cleared and refilled on each successful load.
     */
    private List<EcgHistoryDataVM> ecgHistoryData;
    /**
     * Written by initDate and the date dialog, read by loadData; month uses the zero-based
     * Calendar.MONTH numbering, so January is 0.
     */
    private int selectedYear;
    private int selectedMonth;
    /**
     * Null until the first loadData; only that first LiveData is observed.
     */
    private LiveData<Resource<List<EcgHistoryDataVM>>> historyLiveData;
    private View noNetView;
    private TextView titleView;
    private TextView noticeView;

    /**
     * One view serves both the no-network notice and the empty-month notice; only the message text
     * differs.
     */
    private void setNoNetState(boolean isNoNet, String msg) {
        noNetView.setVisibility(isNoNet ? View.VISIBLE : View.GONE);
        ((TextView) noNetView.findViewById(R.id.tv_no_net)).setText(msg);
    }

    private String formatDate(int year, int month) {
        Calendar ca = DateUtils.getCalendarForYearMonth(year, month);
        // Pinning the day to 1 makes the text the same for any day in the month.
        ca.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.user_birthday_format), Locale.getDefault());
        return formatter.format(ca.getTime());
    }

    private void deleteEcgData(String id, long timestamp) {
        // Checked before touching the view model, so offline deletes fail at once with a toast and
        // no loading dialog.
        if (!NetworkUtils.isNetworkConnected((this))) {
            showToastResId(R.string.data_delete_fail_since_net_unavailable);
            return;
        }
        ViewModelProviders.of(this).get(EcgHistoryViewModel.class)
                .deleteRecord(id, timestamp / 1000L)
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        AppLogger.logDebug(TAG, "onSubscribe, disposable:" + disposable);
                        showLoading(getString(R.string.deleting));
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToastResId(R.string.data_delete_fail);
                        dismissLoading();
                        e.printStackTrace();
                    }

                    @Override
                    public void onSuccess(Boolean value) {
                        AppLogger.logDebug(TAG, "onSuccess: "+ value);
                        if (value) {
                            showToastResId(R.string.data_delete_success);
                            // Reloads the month so the deleted record leaves the list.
                            loadData(1);
                        } else {
                            showToastResId(R.string.data_delete_fail);
                        }
                        // Runs after either toast, so the loading dialog closes whether or not the
                        // server deleted the record.
                        dismissLoading();
                    }
                });
    }

    private void initDate() {
        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, matching what the date dialog writes to selectedMonth.
        selectedMonth = calendar.get(Calendar.MONTH);
        loadData(3);
    }

    private void initViews() {
        dateText = findViewById(R.id.tv_date);
        historyList = findViewById(R.id.rv_history);
        noNetView = findViewById(R.id.rl_no_net);
        dateText.setOnClickListener(this);
        // Fills the label before any month is picked; the values passed here are handed to
        // DateUtils as they are.
        dateText.setText(formatDate(-1, -1));
        historyList.setLayoutManager(new LinearLayoutManager(this));
        ecgHistoryData = new ArrayList<>();
        // The adapter takes a date-row layout and a record-row layout along with the shared list.
        adapter = new EcgHistoryAdapter(this, R.layout.item_date, R.layout.item_ecg_history, ecgHistoryData);
        historyList.setAdapter(adapter);

    }

    private void showDatePicker() {
        Calendar old = BirthdayUtils.parseBirthday(dateText.getText().toString());
        // Falls back to now when the label text can't be parsed, so the dialog always has a start
        // value.
        old = old == null ? Calendar.getInstance() : old;
        BirthdayDialog.BirthdayListener listener = new BirthdayDialog.BirthdayListener() {
            @Override
            public void onBirthdaySelected(BirthdayDialog dialog, int year, int month) {
                dialog.dismiss();
                String newDate = formatDate(year, month);
                dateText.setText(newDate);
                selectedYear = year;
                selectedMonth = month;
                // The year and month fields must be set before this call, because loadData reads
                // them.
                loadData(3);
            }
        };
        BirthdayDialog.newInstance(getSupportFragmentManager(), listener, old);
    }

    @Override
    public void onChanged(Resource<List<EcgHistoryDataVM>> res) {
        new Resource.ResourceBaseHandler<List<EcgHistoryDataVM>>() {

            @Override
            protected void onResFail(String msg) {
                super.onResFail(msg);
                // Both outcomes close the loading dialog opened by loadData.
                dismissLoading();
            }

            @Override
            protected void onResSuccess(List<EcgHistoryDataVM> data) {
                super.onResSuccess(data);
                dismissLoading();
                // Cleared even when data is null, so a null result shows as an empty month.
                ecgHistoryData.clear();
                if (data != null) {
                    AppLogger.logDebug(TAG, "onChanged, data.size=" + data.size());
                    ecgHistoryData.addAll(data);
                }
                boolean hasNet = isNetworkAvailable();
                if (ecgHistoryData.isEmpty()) {
                    // With an empty list the message depends on connectivity: no records this
                    // month when online, otherwise the network notice.
                    setNoNetState(true, getString(hasNet ? R.string.no_ecg_history_this_month : R.string.network_unable));
                } else {
                    setNoNetState(false, "");
                }
                adapter.setItems(ecgHistoryData);
            }
        }.handle(this, res);
    }

    public void confirmDelete(final String id, final long timestamp) {
        showConfirmDialog(getString(R.string.delete_confirm_title),
                getString(R.string.delete_data_is_unrecoverable),
                getString(R.string.delete),
                getString(R.string.cancle),
                new Runnable() {
                    @Override
                    public void run() {
                        // Only the confirm button deletes; cancel has no action.
                        deleteEcgData(id, timestamp);
                    }
                }, null, TAG + "-Remove");
    }

    public void loadData(int reason) {
        showLoading(getString(R.string.loading));
        // The range comes from the selected year and month, e.g. selectedMonth 0 is January of
        // selectedYear.
        Pair<Long, Long> range = DateUtils.getMonthRange(selectedYear, selectedMonth);
        EcgHistoryViewModel ecgHistoryViewModel = ViewModelProviders.of(this).get(EcgHistoryViewModel.class);
        if (historyLiveData == null) {
            historyLiveData = ecgHistoryViewModel.retrieve(range.first, range.second, reason);
            // The activity is the observer, so results arrive in onChanged and stop when the
            // activity's lifecycle ends.
            historyLiveData.observe(this, this);
        } else {
            // Later loads return through the LiveData observed on the first call; the value
            // returned here is not kept.
            ecgHistoryViewModel.retrieve(range.first, range.second, reason);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for request code 100 with result code 200.
        if (requestCode == 100 && resultCode == 200) {
            loadData(1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_date:
                showDatePicker();
                break;
            case R.id.tv_notice:
                // The notice label only gets this listener when an action bar exists.
                NoticeActivity.start(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Builds a custom action bar before setContentView; its title comes from
            // NetworkUtils.getLabel.
            View v = LayoutInflater.from(this).inflate(R.layout.view_history_action_bar, null);
            titleView = v.findViewById(R.id.tv_title);
            noticeView = v.findViewById(R.id.tv_notice);
            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
            titleView.setText(NetworkUtils.getLabel(this));
            noticeView.setOnClickListener(this);
        }
        setContentView(R.layout.activity_ecg_history);
        initViews();
        // Must follow initViews, since loading needs the adapter and list it creates.
        initDate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
