/*
 * Base list adapter that keeps the accounts, context and inflater, and answers count and item
 * lookups from the list, leaving row views to subclasses.
 */
package app.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.alrenix.mobileapp.model.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for accounts adapters
 */
public abstract class BaseAccountAdapter extends BaseAdapter {
    public List<Account> accounts = new ArrayList<>();
    public final Context context;
    public final LayoutInflater inflater;

    public BaseAccountAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the row index rather than the account.
        return i;
    }

    @Override
    public Object getItem(int i) {
        return accounts.get(i);
    }

}
