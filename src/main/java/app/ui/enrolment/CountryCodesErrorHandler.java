package app.ui.enrolment;

import com.alrenix.mobileapp.ui.enrolment.CountryCodesActivity;

import e.a.z.f_2;

/**
 * The argument must be a Throwable or the cast throws. Its text is built and then discarded, so
 * nothing reaches the activity.
 */
public final class CountryCodesErrorHandler implements f_2 {
	private final CountryCodesActivity activity;

	@Override
	public final void a(Object throwable) {
		((Throwable) throwable).toString();
	}

	public CountryCodesErrorHandler(CountryCodesActivity countryCodesActivity) {
		this.activity = countryCodesActivity;
	}
}
