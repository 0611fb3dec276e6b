package com.alrenix.mobileapp.ui.accountinfo;

import a.b.k.k;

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
import com.mobile.app.util.Fonts;
import app.ui.base.ActionBarFragment;
import app.ui.base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrenix.mobileapp.model.History;
import com.alrenix.mobileapp.model.HistoryItem;
import com.alrenix.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an account's history list, or an empty-state layout when there are no entries.
 */
public class AccountInfoHistoryFragment extends ActionBarFragment {

    public static final String TAG = AccountInfoHistoryFragment.class.getSimpleName();

    @BindView(R.id.account_info_history_empty_layout)
    public LinearLayout historyEmptyLayout;
    @BindView(R.id.account_info_history_title_text)
    public TextView historyEmptyViewTitle;

    public HistoryAdapter adapter;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View historyView = inflater.inflate(R.layout.fragment_account_info_history, container, false);
        ButterKnife.a(this, historyView);

        return historyView;
    }


    @Override
    public void a(View view, Bundle savedInstanceState) {
        // Set custom font, loaded once and cached
        Context context = view.getContext();
        // The typeface is a static cache shared by all users of Fonts, so it is created only by
        // the first view that needs it.
        if (Fonts.mediumTypeface == null) {
            Fonts.mediumTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-Medium.ttf");
        }
        historyEmptyViewTitle.setTypeface(Fonts.mediumTypeface);

        // Initialize account history list adapter
        adapter = new HistoryAdapter(view.getContext());
        ListView accountInfoListView = view.findViewById(R.id.account_info_history_list_view);
        accountInfoListView.setAdapter(adapter);

        // Arguments must carry user_id and username as set by AccountInfoActivity.
        Bundle args = g;
        String username = args.getString("username");

        String title = a(R.string.account_history_title);
        // The host must be a BaseActivity, otherwise this cast throws.
        BaseActivity activity = (BaseActivity) b();
        activity.setupToolbar();
        activity.titleView.setText(title);
        // The subtitle is set only for a non-empty username.
        if (!TextUtils.isEmpty(username)) {
            activity.subtitleView = (TextView) activity.findViewById(R.id.toolbar_subtitle);
            activity.subtitleView.setText(username);
        }

        String userId = args.getString("user_id");
        // On error an empty list is shown, so the empty layout appears rather than leaving the
        // list blank.
        k.i.a()
                .accountHistory(k.i.d(userId))
                .observeOn(e.a.x.a.a_2.a())
                .subscribeOn(e.a.d0.a_2.b)
                .subscribe(responseHistory -> showHistory(responseHistory.getHistory()),
                        throwable -> {
                            showHistory(new ArrayList<>());
                            throwable.toString();
                        });
    }

    public final void showHistory(List<History> history) {
        ArrayList<HistoryItem> historyItems = new ArrayList<>();
        for (History item : history) {
            historyItems.add(
                    new HistoryItem(item, a(R.string.account_info_default_type))
            );
        }

        // INVISIBLE keeps the layout's space reserved when history exists.
        if (historyItems.isEmpty()) {
            historyEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            historyEmptyLayout.setVisibility(View.INVISIBLE);
        }
        // Replaces the adapter's items wholesale on every result.
        adapter.items = historyItems;
        adapter.notifyDataSetChanged();
    }

}
