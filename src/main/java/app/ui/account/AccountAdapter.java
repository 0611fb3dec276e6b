/*
 * Binds each account's username into a list row, using the account list, context and inflater from
 * BaseAccountAdapter.
 */
package app.ui.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.DeviceKeys;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.R;

/**
 * Accounts adapter showing the account usernames
 */
public class AccountAdapter extends BaseAccountAdapter {

    public AccountAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AccountViewHolder holder;
        // A new row is inflated and given a holder stored in its tag; a recycled row reuses that
        // holder, so the view lookup runs once per row.
        if (view == null) {
            view = inflater.inflate(R.layout.cell_listing_account_msisdn, viewGroup, false);
            holder = new AccountViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (AccountViewHolder) view.getTag();
        }

        // Position i indexes accounts directly, so the list must match what getCount last reported
        // or this throws.
        Account account = accounts.get(i);
        holder.usernameView.setText(account.getUsername());
        holder.usernameView.setTypeface(DeviceKeys.getRegularTypeface(context));
        return view;
    }

    public static class AccountViewHolder {
        public final TextView usernameView;

        public AccountViewHolder(View view) {
            usernameView = view.findViewById(R.id.cell_listing_username);
        }
    }
}
