/*
 * Lets the driver search a trip stop's students by name or id and returns the chosen student's id
 * to the caller. Query text from the SearchView goes into a PublishSubject, is debounced and
 * filtered in subscribeSearch, and each query that gets through calls searchStudents. That method
 * runs the API call on the io scheduler and fills the SearchAdapter on the main thread. Tapping a
 * row finishes with RESULT_OK and a "studentId" extra; the back icon finishes without setting a
 * result. pointId and tripId come from the starting intent and are sent with every query.
 */
package com.welratec.btrackdriver.ui.activity;

import io.reactivex.Observable;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welratec.btrackdriver.adapter.SearchAdapter;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.model.TripStudents.StudentInfo;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.schoolbusdriver.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SearchStudent extends BaseActivity implements View.OnClickListener, SearchAdapter.OnItemClickListener {

    @BindView(R.id.search_view)
    SearchView searchView;
    @BindView(R.id.iv_back)
    AppCompatImageView ivBack;
    @BindView(R.id.cardView)
    CardView cardView;
    @BindView(R.id.rv_student)
    RecyclerView rvStudent;
    @BindView(R.id.tv_no_data)
    TextView tvNoData;

    private SearchAdapter adapter;
    private int pointId;
    private int tripId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_student);
        ButterKnife.bind(this);
        // The query listener is installed before the adapter is created, which is why the listener
        // checks adapter for null.
        subscribeSearch(searchView);
        adapter = new SearchAdapter(this);
        rvStudent.setLayoutManager(new LinearLayoutManager(this));
        rvStudent.setAdapter(adapter);
        // A missing extra defaults to 0, and that 0 is still sent to the server.
        pointId = getIntent().getIntExtra("point_id", 0);
        tripId = getIntent().getIntExtra("tripId", 0);
        adapter.setOnItemClickListener(this);
        ivBack.setOnClickListener(this);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Replaces TextView's private cursor drawable field by reflection; if the field cannot be
        // found or set, the exception is printed and the default cursor stays.
        AutoCompleteTextView autoCompleteTextView = searchView.findViewById(R.id.search_src_text);
        // set custom cursor view
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(autoCompleteTextView, R.drawable.bg_cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    private void subscribeSearch(SearchView androidWidgetObservable) {
        // Example: typing "a", "an", "ann" quickly emits all three, debounce keeps only "ann"
        // after 300 ms of quiet, and the filter passes it because 3 > 2; "an" alone would be
        // dropped. debounce delivers on a background scheduler by default, hence the switch to the
        // main thread.
        observeSearchQuery(androidWidgetObservable)
                .debounce(300, TimeUnit.MILLISECONDS)
                .filter(input -> input.length() > 2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::searchStudents);
    }

    public Observable<String> observeSearchQuery(final SearchView view) {
        // A PublishSubject emits only to current subscribers; subscribeSearch subscribes as soon
        // as this returns, before any text is entered.
        final PublishSubject<String> querySubject = PublishSubject.create();
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query goes through the same debounce and length filter as typed
                // text, so a submit of two characters or fewer has no effect.
                querySubject.onNext(query);
                view.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty box clears the list here, because the empty string never passes the
                // length filter and old results would otherwise stay visible.
                if (newText.length() == 0) {
                    if (adapter != null)
                        adapter.clear();
                    tvNoData.setVisibility(View.INVISIBLE);
                }
                querySubject.onNext(newText);
                return true;
            }
        });
        return querySubject;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                searchView.clearFocus();
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        searchView.clearFocus();
        // The position comes from the adapter's click and indexes its current items.
        StudentInfo studentInfo = adapter.getItem(position);
        setResult(Activity.RESULT_OK, new Intent().putExtra("studentId", studentInfo.getStudentId()));
        finish();
    }

    public void searchStudents(String query) {
        // Old results are cleared before the request, so the list stays empty until the response
        // arrives.
        tvNoData.setVisibility(View.INVISIBLE);
        if (adapter != null)
            adapter.clear();

        // The first argument names the server action; pointId and the driver id from preferences
        // are sent as strings.
        getApiService().getStudentsList("getStudentInformationByNameOrId", query, "" + pointId, null, null, tripId, String.valueOf(getPreferences().getInt("driverid")))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ApiResponse<ArrayList<StudentInfo>>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onSuccess(ApiResponse<ArrayList<StudentInfo>> response) {
                        // Any result other than SUCCESS, compared ignoring case, is shown as a
                        // server error with the no-data text.
                        if (response != null && response.getResult().equalsIgnoreCase("SUCCESS")) {
                            ArrayList<StudentInfo> studentInfos = response.getData();
                            // A successful but empty list shows the no-data text without an error
                            // message.
                            if (studentInfos.size() > 0) {
                                tvNoData.setVisibility(View.INVISIBLE);
                                adapter.setItems(studentInfos);
                            } else {
                                tvNoData.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvNoData.setVisibility(View.VISIBLE);
                            showServerError();
                        }
                    }

                    @Override
                    public void onError(Throwable exception) {
                        // Network or parsing failures get the same display as a failed result.
                        tvNoData.setVisibility(View.VISIBLE);
                        showServerError();
                    }
                });
    }
}
