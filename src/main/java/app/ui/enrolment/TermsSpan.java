/*
 * Clickable text span that opens the terms URL string resource through an ACTION_VIEW intent
 * started from the PhoneFragment, with the underline removed.
 */
package app.ui.enrolment;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.alrenix.mobileapp.ui.enrolment.PhoneFragment;
import com.alrenix.mobileapp.R;

public class TermsSpan extends ClickableSpan {

	public final PhoneFragment phoneFragment;

	public TermsSpan(PhoneFragment fragment) {
		phoneFragment = fragment;
	}

	@Override
	public void onClick(@NonNull View widget) {
		String string = phoneFragment.getString(R.string.activate_phone_tos_url);
		Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(string));
		phoneFragment.startActivity(browseIntent);
	}

	@Override
	public void updateDrawState(@NonNull TextPaint ds) {
		// super applies the default link styling, including the underline, so the underline must
		// be turned off after this call.
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
