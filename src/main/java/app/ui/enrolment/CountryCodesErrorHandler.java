package app.ui.enrolment;

import com.alrenix.mobileapp.ui.enrolment.CountryCodesActivity;

import io.reactivex.functions.Consumer;

/**
 * The error is ignored, so nothing reaches the activity.
 */
public final class CountryCodesErrorHandler implements Consumer {
	private final CountryCodesActivity activity;

	@Override
	public final void accept(Object throwable) {
	}

	public CountryCodesErrorHandler(CountryCodesActivity countryCodesActivity) {
		this.activity = countryCodesActivity;
	}
}
