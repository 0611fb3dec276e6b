/*
 * Backs the More screen list, turning each MoreItem into one of three row layouts: a geofencing
 * switch row, a plain action row, or a title-and-url row. The switch row reads the owning
 * fragment's permissionState to show an error line and, when the fragment can open the matching
 * settings screen, makes part of that line a tappable link. Toggling the switch saves the new
 * flag, sets permissionState, asks the fragment to recheck geofencing when enabling, and refreshes
 * the list. The fragment passed in must be a MoreFragment, since binding and toggling both cast to
 * it.
 */
package app.ui.more.link;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.core.DeviceKeys;
import app.core.Preferences;
import app.ui.base.ActionBarFragment;

import com.alrenix.mobileapp.model.MoreItem;
import com.alrenix.mobileapp.ui.more.MoreFragment;
import com.alrenix.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * More adapter
 */
public class MoreAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Typed as ActionBarFragment but cast to MoreFragment on each switch bind and each toggle; any
     * other subclass throws ClassCastException there.
     */
    public final ActionBarFragment fragment;
    public final Context context;
    /**
     * Rows in display order; every position indexes straight into this list, and the row count
     * follows its size.
     */
    public List<MoreItem> items = new ArrayList<>();
    public final LayoutInflater inflater;

    public MoreAdapter(Context context, ActionBarFragment fragment) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0, 1 and 2), since the
        // list view keeps one recycle pool per type.
        return 3;
    }

    /** One view type per row layout below, so a row is only recycled into a row of its layout. */
    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).type;
        // Example: TYPE_ACTION_NEGATIVE maps to 1 and shares recycled views with TYPE_ACTION, as
        // both use cell_action.
        return type == MoreItem.TYPE_SWITCH ? 0 : type == MoreItem.TYPE_ACTION || type == MoreItem.TYPE_ACTION_NEGATIVE ? 1 : 2;
    }

    @Override public boolean areAllItemsEnabled() {
        // False makes the list view ask isEnabled for each row instead of treating every row as
        // clickable.
        return false;
    }

    @Override public boolean isEnabled(int position) {
        // Only the row at index 2 is disabled, whatever its type; every other position is
        // clickable.
        return position != 2;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        MoreItem moreItem = items.get(position);

        // TYPE_SWITCH is the switch row, TYPE_ACTION and TYPE_ACTION_NEGATIVE are plain action
        // rows, and any other type is a title and url row.
        switch (moreItem.type) {
            case MoreItem.TYPE_SWITCH: {
                PreferenceViewHolder holder;
                // A fresh view gets a holder stored in its tag; a recycled one reuses it, which
                // works because view types keep the three layouts apart.
                if (view == null) {
                    view = inflater.inflate(R.layout.cell_preference, viewGroup, false);
                    holder = new PreferenceViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (PreferenceViewHolder) view.getTag();
                }

                MoreItem item = items.get(position);
                holder.titleView.setText(item.title);
                holder.titleView.setTypeface(DeviceKeys.getRegularTypeface(context));
                holder.subtitleView.setTypeface(DeviceKeys.getLightTypeface(context));
                holder.errorTextView.setTypeface(DeviceKeys.getLightTypeface(context));
                holder.switchView.setChecked(item.enabled);
                // The item rides on the switch's tag so onCheckedChanged can find which row was
                // toggled.
                holder.switchView.setTag(item);
                holder.switchView.setOnCheckedChangeListener(MoreAdapter.this);

                // permissionState is read once here and drives both the error text and, through
                // the lambda below, the link target.
                MoreFragment moreFragment = (MoreFragment) fragment;
                int permissionState = moreFragment.permissionState;

                // 3: permission missing, 4: location services off, 5: both
                if (permissionState == 5 ||
                        permissionState == 3 ||
                        permissionState == 4) {

                    // Any of the three error states shows both the error line and its divider.
                    holder.errorLayout.setVisibility(View.VISIBLE);
                    holder.errorDivider.setVisibility(View.VISIBLE);

                    switch (permissionState) {
                        case 3:
                            holder.errorTextView.setText(R.string.geofencing_option_error_location_permission);
                            break;

                        case 4:
                            holder.errorTextView.setText(R.string.geofencing_option_error_location_services);
                            break;

                        case 5:
                            holder.errorTextView.setText(R.string.geofencing_option_error_location_services_and_permission);
                            break;
                    }

                    // Add link if possible
                    if (permissionState == 3
                            && moreFragment.canOpenAppSettings()
                            || (permissionState == 4
                            || permissionState == 5)
                            && moreFragment.canOpenLocationSettings()) {
                        // Reached when the state is 3 and app settings can be opened, or the state
                        // is 4 or 5 and location settings can be opened; for example state 5
                        // without a location settings screen gets the error text but no link. The
                        // captured state picks the target: 3 opens app settings, 4 and 5 open the
                        // system location source screen.
                        holder.errorTextView.setOnClickListener((v) -> {

                            if (permissionState == 3) {
                                moreFragment.openAppSettings();
                            } else {
                                moreFragment.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });

                        // This span only draws the phrase underlined and coloured; its onClick is
                        // empty, so the tap is handled by the text view listener set above.
                        UnderlinedLinkSpan clickableSpan = new UnderlinedLinkSpan(MoreAdapter.this);
                        String string = holder.errorTextView.getText().toString();
                        SpannableString ss = new SpannableString(string);
                        // Looks for the link phrase inside the error text set just before; e.g. a
                        // phrase starting at index 20 with 8 characters gets a span from 20 to 28.
                        int start = string.indexOf(context.getString(R.string.geofencing_option_error_location_link));
                        int end = 0;
                        // A phrase that is not found (-1) gets no span.
                        if (start >= 0) {
                            end = start + context.getString(R.string.geofencing_option_error_location_link).length();
                            ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        holder.errorTextView.setText(ss);
                        // LinkMovementMethod makes the text view pass touches to its clickable
                        // spans.
                        holder.errorTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }

                } else {
                    // With no error state the line and divider are hidden, which also clears them
                    // from a recycled row that had shown an error.
                    holder.errorLayout.setVisibility(View.GONE);
                    holder.errorDivider.setVisibility(View.GONE);
                }

                return view;
            }
            case MoreItem.TYPE_ACTION:
            case MoreItem.TYPE_ACTION_NEGATIVE: {
                MoreViewHolder holder;
                if (view == null) {
                    view = inflater.inflate(R.layout.cell_action, viewGroup, false);
                    holder = new MoreViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (MoreViewHolder) view.getTag();
                }

                MoreItem item = items.get(position);
                // Action rows bind only the title; the subtitle view is left untouched.
                holder.titleView.setText(item.title);
                holder.titleView.setTypeface(DeviceKeys.getRegularTypeface(context));
                return view;
            }
            default: {
                MoreViewHolder holder;
                if (view == null) {
                    view = inflater.inflate(R.layout.cell_more, viewGroup, false);
                    holder = new MoreViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (MoreViewHolder) view.getTag();
                }

                MoreItem item = items.get(position);
                holder.titleView.setText(item.title);
                holder.titleView.setTypeface(DeviceKeys.getRegularTypeface(context));
                // The item's url is shown as the subtitle line.
                holder.subtitleView.setText(item.url);
                holder.subtitleView.setTypeface(DeviceKeys.getLightTypeface(context));
                return view;
            }
        }
    }

    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
        // The item comes from the switch's tag set during binding, not from a position.
        MoreItem item = (MoreItem) compoundButton.getTag();
        MoreFragment moreFragment = (MoreFragment) this.fragment;
        // The stored flag is inverted rather than read from the enabled argument, then saved under
        // PROPERTY_GEOFENCING_ENABLED.
        item.enabled = !item.enabled;
        Preferences.putBoolean(moreFragment.getContext(), "PROPERTY_GEOFENCING_ENABLED", item.enabled);
        if (item.enabled) {
            // When enabling, permissionState becomes 2 if the default shared preferences already
            // contain the key and 1 otherwise; neither value is one of the 3 to 5 error states.
            if (PreferenceManager.getDefaultSharedPreferences(moreFragment.getContext()).contains("PROPERTY_GEOFENCING_ENABLED")) {
                moreFragment.permissionState = 2;
            } else {
                moreFragment.permissionState = 1;
            }
            moreFragment.refreshGeofencingState();
        } else {
            // Disabling sets the state to 0, so the next bind hides any error line.
            moreFragment.permissionState = 0;
        }
        // refreshAdapter runs first, then the fragment's adapter is told its data changed so rows
        // rebind with the new state.
        moreFragment.refreshAdapter();
        moreFragment.adapter.notifyDataSetChanged();
    }

    /**
     * Shared by action rows, which bind only the title, and title-and-url rows, which bind both
     * views.
     */
    public static class MoreViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;

        public MoreViewHolder(View view) {
            titleView = view.findViewById(R.id.more_title);
            subtitleView = view.findViewById(R.id.more_subtitle);
        }
    }

    /**
     * Caches the switch row's views, including the error line and divider whose visibility follows
     * permissionState.
     */
    public static class PreferenceViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final SwitchCompat switchView;

        public final LinearLayout errorLayout;
        public final LinearLayout errorDivider;
        public final TextView errorTextView;


        public PreferenceViewHolder(View view) {
            titleView = view.findViewById(R.id.preference_title);
            subtitleView = view.findViewById(R.id.more_subtitle);
            switchView = view.findViewById(R.id.preference_switch);
            errorLayout = view.findViewById(R.id.more_error_layout);
            errorDivider = view.findViewById(R.id.more_error_divider);
            errorTextView = view.findViewById(R.id.more_error_text_view);
        }
    }
}
