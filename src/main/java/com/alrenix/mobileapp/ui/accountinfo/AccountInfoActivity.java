/*
 * Opens the account info screen for one account: createIntent packs the Account under "account",
 * and onCreate reads it back, sets up the toolbar with an up arrow and no built-in title, and
 * hosts an AccountInfoHistoryFragment given the account's user id and username.
 */
package com.alrenix.mobileapp.ui.accountinfo;

import androidx.appcompat.app.ActionBar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.base.BaseActivity;

import butterknife.ButterKnife;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.R;

public class AccountInfoActivity extends BaseActivity {

    public Account account;

    /**
     * The account travels as a Parcelable extra, and its key must match the one read back in
     * onCreate.
     */
    public static Intent createIntent(Context context, Account account) {
        Intent intent = new Intent(context, AccountInfoActivity.class);
        intent.putExtra("account", account);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_info);
        ButterKnife.bind(this);

        setupToolbar();

        ActionBar actionBar = getSupportActionBar();
        // The built-in title is hidden because the fragment writes its own title into the
        // toolbar's title view.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The intent must come from createIntent; without the extra, account is null and the next
        // line fails.
        account = intent.getParcelableExtra("account");

        String userId = account.getUserId();
        String username = account.getUsername();
        Fragment fragment = new AccountInfoHistoryFragment();

        // Pass arguments to fragment
        Bundle bundle = new Bundle();
        // These keys must match what AccountInfoHistoryFragment reads from its arguments.
        bundle.putString("user_id", userId);
        bundle.putString("username", username);
        fragment.setArguments(bundle);

        addFragment(R.id.account_info_fragment_container, fragment);
    }
}
