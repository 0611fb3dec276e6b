/*
 * Narrows the adapter's allCodes to names that start with the query, ignoring case. Results are
 * published into adapter.filteredCodes, and the list is then refreshed.
 */
package app.ui.enrolment;

import android.text.TextUtils;
import android.widget.Filter;

import com.alrenix.mobileapp.model.CountryCode;

import java.util.ArrayList;
import java.util.List;

public class CountryFilter extends Filter {

	public final CountryCodeAdapter adapter;

	public CountryFilter(CountryCodeAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	@Override
	public FilterResults performFiltering(CharSequence charSequence) {
		String filterPattern = charSequence.toString().toLowerCase();
		FilterResults results = new FilterResults();

		List<CountryCode> filteredList = new ArrayList<>();

		// An empty query yields allCodes itself, so filteredCodes then shares the full list. For
		// example, "ge" keeps "Germany" but not "Algeria".
		List<CountryCode> codes =
				TextUtils.isEmpty(filterPattern) ? adapter.allCodes : filteredList;

		if (!TextUtils.isEmpty(filterPattern)) {
			for (CountryCode code : adapter.allCodes) {
				if (code.getName().toLowerCase().startsWith(filterPattern)) {
					filteredList.add(code);
				}
			}
		}
		results.values = codes;
		results.count = codes.size();

		return results;
	}

	@Override
	public void publishResults(CharSequence charSequence, FilterResults results) {
		// Replacing the list reference and then notifying makes getCount and getView read the new
		// subset.
		adapter.filteredCodes = (List<CountryCode>) results.values;
		adapter.notifyDataSetChanged();
	}
}
