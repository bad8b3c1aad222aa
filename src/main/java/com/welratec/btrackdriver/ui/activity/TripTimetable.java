/*
 * Shows the driver's trips for today in a list, loaded once in onCreate and again on each
 * pull-to-refresh. fetchTrips reads the driver id from preferences, asks the server through
 * getTripInfo and fills TripOverviewAdapter on the main thread, toggling a progress panel and a
 * no-data message. Every request's Disposable is collected and disposed in onDestroy before the
 * views are unbound.
 */
package com.welratec.btrackdriver.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welratec.btrackdriver.adapter.TripOverviewAdapter;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.model.TripInfo;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.schoolbusdriver.R;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class TripTimetable extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, TripOverviewAdapter.OnTripClickListener {

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;
    private Unbinder unbinder;
    private TripOverviewAdapter tripAdapter;
    /**
     * Holds every request, and is disposed in onDestroy so a late reply does not reach views
     * already unbound.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    @BindView(R.id.rv_trip_overview_data)
    RecyclerView rvTripOverviewData;
    @BindView(R.id.panel_progressbar)
    ViewGroup panelProgressbar;
    @BindView(R.id.tv_no_data)
    TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_timetable);
        unbinder = ButterKnife.bind(this);

        setupToolbar();
        enableHomeUp();
        setTitle(getString(R.string.trip_schedule));

        tripAdapter = new TripOverviewAdapter(this, this);
        rvTripOverviewData.setLayoutManager(new LinearLayoutManager(this));
        rvTripOverviewData.setAdapter(tripAdapter);

        swipeRefresh.setOnRefreshListener(this);
        // Trips load once here; later loads come only from onRefresh.
        fetchTrips();
    }

    private void fetchTrips() {
        // Without network nothing is cleared and the no-internet dialog is shown; the list keeps
        // what it last displayed.
        if (isNetworkAvailable()) {

            panelProgressbar.setVisibility(View.VISIBLE);

            // Read from the preference key driverid; whatever getInt yields when the key is absent
            // is sent unchanged.
            int driverid = getPreferences().getInt("driverid");
            getApiService().getTripInfo("getDriverNextTrip", driverid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ApiResponse<TripInfo>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    disposable.add(d);
                }

                @Override
                public void onNext(ApiResponse<TripInfo> response) {

                    panelProgressbar.setVisibility(View.GONE);

                    // SUCCESS is matched ignoring case, so success or Success also count; the old
                    // list is cleared only on success, so a failed reply leaves the previous trips
                    // on screen.
                    if (response != null && response.getResult().equalsIgnoreCase("SUCCESS")) {

                        if (tripAdapter != null) {
                            tripAdapter.clearTrips();
                        }

                        if (response.getData() != null) {
                            TripInfo trip = response.getData();
                            if (trip != null) {
                                ArrayList<TripInfo.TripDetail> tripOverviewList = trip.getTodayTrips();
                                // A non-empty today list hides the no-data text and returns early;
                                // a null data object, a null list or an empty list all fall
                                // through to showing it, with the adapter already emptied.
                                if (tripOverviewList != null && tripOverviewList.size() > 0) {
                                    tvNoData.setVisibility(View.GONE);
                                    tripAdapter.setTrips(tripOverviewList);
                                    return;
                                }
                            }
                        }

                        tvNoData.setVisibility(View.VISIBLE);

                    } else {
                        showToast(getString(R.string.oops_something_wrong_server));
                    }
                }

                @Override
                public void onError(Throwable t) {
                    // Hides both the shared progress indicator and this screen's panel, then shows
                    // the generic server error; the list is left as it was.
                    showProgress(false);
                    panelProgressbar.setVisibility(View.GONE);
                    showToast(getString(R.string.oops_something_wrong_server));
                }

                @Override
                public void onComplete() {
                }
            });
        } else {
            showNoInternetDialog();
        }
    }

    @Override
    public void onTripClick(int position) {

    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once, because fetchTrips shows panelProgressbar as the
        // loading indicator.
        swipeRefresh.setRefreshing(false);
        fetchTrips();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replies are delivered on the main thread, where onDestroy also runs, so no callback can
        // slip in between this dispose and the unbind that follows.
        if (disposable != null) disposable.dispose();
        unbinder.unbind();
    }
}
