/*
 * Lets the user pick a country and returns that country's dial code to the caller. onCreate reads
 * two JSON assets. The first gives a code-to-dial-code map. The second is chosen by a string
 * resource and gives the code and name of each listed country. The two are merged into CountryCode
 * objects and handed to the adapter. Typing in the search view goes to SearchListener, and tapping
 * a row finishes with RESULT_OK and the dial code in the "country_code" extra.
 */
package com.alrenix.mobileapp.ui.enrolment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.core.CountryCodeListToken;
import app.core.GsonProvider;
import app.ui.base.BaseActivity;
import app.ui.enrolment.CountryCodeAdapter;
import app.ui.enrolment.CountryCodesErrorHandler;
import app.ui.enrolment.SearchListener;

import com.alrenix.mobileapp.model.CountryCode;
import com.alrenix.mobileapp.R;

import io.reactivex.Observable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodesActivity extends BaseActivity {

    /**
     * Meant for startActivityForResult: the result is only delivered back when the activity is
     * started that way.
     */
    public static Intent createIntent(Context ctx) {
        return new Intent(ctx, CountryCodesActivity.class);
    }

    @BindView(R.id.country_codes_listview)
    public ListView listView;
    @BindView(R.id.country_codes_search_view)
    public SearchView searchView;

    public CountryCodeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_code);

        ButterKnife.bind(this);

        final String title = getString(R.string.country);
        setupToolbar();
        titleView.setText(title);
        // If setupToolbar left logoView null, it is looked up directly so it can still be hidden,
        // leaving the toolbar showing the title instead.
        if (logoView == null) {
            logoView = findViewById(R.id.toolbar_logo);
        }
        logoView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);

        // Relies on setupToolbar having installed a support action bar; otherwise
        // getSupportActionBar returns null and the next line throws.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        actionBar.setDisplayHomeAsUpEnabled(true);

        searchView.setOnQueryTextListener(new SearchListener(this));
        // The search field starts expanded and focused, so the user can type at once; each query
        // change is passed to SearchListener.
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();

        adapter = new CountryCodeAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // The clicked row's dial code, which may be null if the first asset had no entry for
            // that country, becomes the result extra before the activity closes.
            CountryCode countryCode = (CountryCode) adapterView.getItemAtPosition(position);
            Intent intent = new Intent();
            intent.putExtra("country_code", countryCode.getDialCode());
            setResult(RESULT_OK, intent);
            finish();
        });

        // make a list of country + dial codes
        final Map<String, String> dialCodesMap = new HashMap<>();
        // A read failure is swallowed and leaves the map empty, so every country later gets a null
        // dial code. Duplicate codes keep the last dial code read.
        try (BufferedReader reader = new BufferedReader(
                     new InputStreamReader(getAssets().open("country-codes/country_codes.json")))) {
            Type token = new CountryCodeListToken().getType();
            List<CountryCode> dialCodesList = GsonProvider.GSON.fromJson(reader, token);
            for (CountryCode countryCode : dialCodesList) {
                dialCodesMap.put(countryCode.getCode(), countryCode.getDialCode());
            }
        }
        catch (IOException e) {
        }

        // The name list comes from a file named by a string resource, so resource qualifiers can
        // select a different file for each locale.
        final String fileName =
                "country-codes/" + getString(R.string.country_codes_json_file);
        String json = null;

        try {
            InputStream is = getAssets().open(fileName);
            // The whole asset is read into one buffer sized by available(), then decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        final ArrayList<CountryCode> codes = new ArrayList<>();

        // A JSONException stops the loop, but countries added before the bad entry stay in the
        // list.
        try {
            JSONObject root = new JSONObject(json);
            JSONArray jsonArray = root.getJSONArray("countries");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo_inside = jsonArray.getJSONObject(i);
                CountryCode cc = new CountryCode();
                cc.setCode(jo_inside.getString("code"));
                cc.setName(jo_inside.getString("name"));
                codes.add(cc);
            }
        }
        catch (JSONException e) {
        }

        // add dial codes
        for (CountryCode cc : codes) {
            // A country whose code is missing from the map gets a null dial code rather than being
            // dropped.
            cc.setDialCode(dialCodesMap.get(cc.getCode()));
        }

        // The list is already fully built at this point. The chain only delivers it to the adapter
        // on the main thread, where the adapter may be touched.
        Observable.just(codes)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(loadedCodes -> {
                    // Both fields start as the same list, so before any search the adapter shows
                    // every country.
                    adapter.allCodes = loadedCodes;
                    adapter.filteredCodes = loadedCodes;
                    adapter.notifyDataSetChanged();
                }, new CountryCodesErrorHandler(this));
    }
}
