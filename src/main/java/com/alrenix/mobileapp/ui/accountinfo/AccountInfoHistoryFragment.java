/*
 * Shows an account's history list: onCreateView inflates the layout and binds its fields, then
 * onViewCreated sets the font, attaches the adapter, writes the toolbar title and username
 * subtitle, and requests the history. The request runs on the io scheduler and its result is
 * delivered on the main thread to showHistory, which rebuilds the adapter's items and toggles the
 * empty-state layout. A failed request is shown as an empty history.
 */
package com.alrenix.mobileapp.ui.accountinfo;

import net.api.ApiProvider;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.account.history.HistoryAdapter;
import app.core.DeviceKeys;
import app.ui.base.ActionBarFragment;
import app.ui.base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrenix.mobileapp.model.History;
import com.alrenix.mobileapp.model.HistoryItem;
import com.alrenix.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

public class AccountInfoHistoryFragment extends ActionBarFragment {

    public static final String TAG = AccountInfoHistoryFragment.class.getSimpleName();

    @BindView(R.id.account_info_history_empty_layout)
    public LinearLayout historyEmptyLayout;
    @BindView(R.id.account_info_history_title_text)
    public TextView historyEmptyViewTitle;

    /**
     * Created in onViewCreated; showHistory swaps in new items each time it runs.
     */
    public HistoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View historyView = inflater.inflate(R.layout.fragment_account_info_history, container, false);
        // Fills the two @BindView fields, which onViewCreated and showHistory use later.
        ButterKnife.bind(this, historyView);

        return historyView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set custom font, loaded once and cached
        Context context = view.getContext();
        // The typeface is a static cache shared by all users of DeviceKeys, so it is created only by
        // the first view that needs it.
        if (DeviceKeys.mediumTypeface == null) {
            DeviceKeys.mediumTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-Medium.ttf");
        }
        historyEmptyViewTitle.setTypeface(DeviceKeys.mediumTypeface);

        // Initialize account history list adapter
        adapter = new HistoryAdapter(view.getContext());
        ListView accountInfoListView = view.findViewById(R.id.account_info_history_list_view);
        accountInfoListView.setAdapter(adapter);

        // Filled by AccountInfoActivity; the fragment expects "username" and "user_id" to be
        // there.
        Bundle args = getArguments();
        String username = args.getString("username");

        String title = getString(R.string.account_history_title);
        // The host must be a BaseActivity, since its toolbar title and subtitle views are written
        // directly.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setupToolbar();
        activity.titleView.setText(title);
        // The subtitle is looked up and set only for a non-empty username; otherwise it is left as
        // it is.
        if (!TextUtils.isEmpty(username)) {
            activity.subtitleView = activity.findViewById(R.id.toolbar_subtitle);
            activity.subtitleView.setText(username);
        }

        String userId = args.getString("user_id");
        // subscribeOn keeps the request off the main thread, and observeOn returns results to the
        // main thread because showHistory changes views.
        ApiProvider.instance.getService()
                .accountHistory(ApiProvider.instance.buildHeaders(userId))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(responseHistory -> showHistory(responseHistory.getHistory()),
                        throwable -> {
                            // Any error shows the empty-state layout, exactly as a history with no
                            // entries would.
                            showHistory(new ArrayList<>());
                        });
    }

    /**
     * Wraps each History with the default type label, so three entries give three items and an
     * empty layout set INVISIBLE, which still takes its space, while zero entries make it VISIBLE.
     */
    public final void showHistory(List<History> history) {
        ArrayList<HistoryItem> historyItems = new ArrayList<>();
        for (History item : history) {
            historyItems.add(
                    new HistoryItem(item, getString(R.string.account_info_default_type))
            );
        }

        if (historyItems.isEmpty()) {
            historyEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            historyEmptyLayout.setVisibility(View.INVISIBLE);
        }
        adapter.items = historyItems;
        // The list redraws only after this call, since the items were replaced directly.
        adapter.notifyDataSetChanged();
    }

}
