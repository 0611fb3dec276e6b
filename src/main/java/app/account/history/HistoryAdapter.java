/*
 * Supplies list rows for account history entries: each row shows a success or error icon, a title
 * looked up in string resources, the entry's subtitle and its formatted date. The caller fills the
 * public items list, and getCount, getItem and getView all read it by position, so changes to the
 * list must come before the list view is told to refresh. Rows are recycled through a ViewHolder
 * kept as the view's tag.
 */
package app.account.history;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.alrenix.mobileapp.model.HistoryItem;
import com.alrenix.mobileapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter
        extends BaseAdapter {

    /**
     * Positions passed to the adapter methods are indexes into this list, and getItemId just
     * returns that position.
     */
    public List<HistoryItem> items = new ArrayList<>();
    public final Context context;
    public final LayoutInflater inflater;
    public final SimpleDateFormat dateFormat;

    public HistoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // No locale is given, so the month abbreviation follows the device's default locale.
        dateFormat = new SimpleDateFormat("d MMM yyyy, HH:mm");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            // Inflation happens only when no recycled view is passed in; the holder stored as the
            // tag lets later calls skip the findViewById lookups.
            convertView = inflater.inflate(R.layout.cell_account_info_history, parent, false);
            h = new ViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }

        HistoryItem item = items.get(position);
        if (item.success) {
            h.statusIcon.setImageResource(R.drawable.icn_success_small);
        } else {
            h.statusIcon.setImageResource(R.drawable.icn_error_small);
        }
        // Look up the localized title from the string resource named after the item title
        String title = "account_history_title_" + item.title;
        if (!TextUtils.isEmpty(title)) {
            Resources resources = context.getResources();
            try {
                // The name is lowercased, so an item title of Login looks up
                // account_history_title_login; getIdentifier returns 0 when no such string exists,
                // and getString then throws NotFoundException.
                title = resources.getString(resources.getIdentifier(title.toLowerCase(), "string",
                        context.getPackageName()));
            } catch (Resources.NotFoundException e) {
                // A missing string is reported to Crashlytics and the row shows an empty title
                // instead of failing.
                FirebaseCrashlytics.getInstance().recordException(
                        new Exception("Not found string with name: " + title, e));
                title = "";
            }
        }
        h.titleView.setText(title);
        h.subtitleView.setText(item.subtitle);
        h.dateView.setText(dateFormat.format(item.date));

        return convertView;
    }

    public static class ViewHolder {
        public final ImageView statusIcon;
        public final TextView titleView;
        public final TextView dateView;
        public final TextView subtitleView;

        public ViewHolder(View view) {
            statusIcon = view.findViewById(R.id.account_info_history_status);
            titleView = view.findViewById(R.id.account_info_history_title);
            dateView = view.findViewById(R.id.account_info_history_date);
            subtitleView = view.findViewById(R.id.account_info_history_subtitle);
        }
    }
}
