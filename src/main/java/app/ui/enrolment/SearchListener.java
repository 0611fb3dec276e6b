package app.ui.enrolment;

import androidx.appcompat.widget.SearchView;

import com.alrenix.mobileapp.ui.enrolment.CountryCodesActivity;

/**
 * Keeps the CountryCodesActivity it was created for and filters its adapter by the query text.
 */
public class SearchListener implements SearchView.OnQueryTextListener {
	public final CountryCodesActivity activity;

	public SearchListener(CountryCodesActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		activity.adapter.getFilter().filter(query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		activity.adapter.getFilter().filter(newText);
		return true;
	}
}
