package app.ui.enrolment;

import com.alrenix.mobileapp.ui.enrolment.CountryCodesActivity;

import io.reactivex.functions.Consumer;

/**
 * The argument must be a Throwable or the cast throws. Its text is built and then discarded, so
 * nothing reaches the activity.
 */
public final class CountryCodesErrorHandler implements Consumer {
	private final CountryCodesActivity activity;

	@Override
	public final void accept(Object throwable) {
		((Throwable) throwable).toString();
	}

	public CountryCodesErrorHandler(CountryCodesActivity countryCodesActivity) {
		this.activity = countryCodesActivity;
	}
}
