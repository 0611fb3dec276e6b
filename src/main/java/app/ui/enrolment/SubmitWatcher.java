/*
 * Watches the verification code field: the submit button is enabled only at exactly 4 characters,
 * and reaching 4 submits automatically.
 */
package app.ui.enrolment;

import android.text.Editable;
import android.text.TextWatcher;

import com.alrenix.mobileapp.ui.enrolment.PhoneVerifyFragment;

public class SubmitWatcher implements TextWatcher {
	public final PhoneVerifyFragment fragment;

	public SubmitWatcher(PhoneVerifyFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void beforeTextChanged(final CharSequence charSequence, int start, int count,
								  int after) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Length 3 disables the button. Length 5 also disables it and does not submit, because
		// only exactly 4 counts as full.
		boolean full = editable.toString().length() == 4;

		if (full) {
			fragment.onSubmit();
		}

		fragment.submitButton.setEnabled(full);
	}
}
