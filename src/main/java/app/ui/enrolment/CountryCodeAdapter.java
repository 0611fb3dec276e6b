/*
 * List adapter for country dial codes. allCodes holds the full set, and filteredCodes holds the
 * visible subset that the count, item and row lookups all read. The CountryFilter returned by
 * getFilter replaces filteredCodes and refreshes the list.
 */
package app.ui.enrolment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alrenix.mobileapp.model.CountryCode;
import com.alrenix.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeAdapter extends BaseAdapter implements Filterable {
	public List<CountryCode> allCodes;
	public List<CountryCode> filteredCodes;

	public final LayoutInflater inflater;

	public CountryCodeAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Both lists start empty, so getCount is 0 until they are filled from outside the adapter.
		filteredCodes = new ArrayList<>();
		allCodes = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return filteredCodes.size();
	}

	@Override
	public Object getItem(int i) {
		return filteredCodes.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position in the filtered list, so the same country gets a new id when the
		// filter changes.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// A row is inflated only when there is no recycled view to reuse; the tagged ViewHolder
		// saves repeated findViewById calls on reuse.
		if (view == null) {
			view = inflater.inflate(R.layout.item_country_codes, viewGroup, false);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		CountryCode countryCode = filteredCodes.get(i);
		// A null entry leaves a recycled row showing its previous text.
		if (countryCode != null) {
			viewHolder.dialCodeView.setText(countryCode.getDialCode());
			viewHolder.nameView.setText(countryCode.getName());
		}
		return view;
	}

	@Override
	public Filter getFilter() {
		return new CountryFilter(this);
	}

	public static class ViewHolder {
		public final TextView dialCodeView;
		public final TextView nameView;

		public ViewHolder(View view) {
			dialCodeView = view.findViewById(R.id.item_country_dial_code);
			nameView = view.findViewById(R.id.item_country_name);
		}
	}
}
