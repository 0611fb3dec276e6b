package app.ui.enrolment;

import androidx.appcompat.widget.SearchView;

import com.alrenix.mobileapp.ui.enrolment.CountryCodesActivity;

/**
 * Keeps the CountryCodesActivity it was created for and declares no methods of its own.
 */
public class SearchListener implements SearchView.l {
	public final CountryCodesActivity activity;

	public SearchListener(CountryCodesActivity activity) {
		super();

		this.activity = activity;
	}
}
