/*
 * Turns an enrolment request failure into an error code and passes it to the listing's enrolment
 * error display.
 */
package app.listing.callbacks;

import com.alrenix.mobileapp.model.ResponseApiError;
import com.alrenix.mobileapp.ui.listing.ListingFragment;

import io.reactivex.functions.Consumer;

import retrofit2.HttpException;

public class ApiErrorConsumer implements Consumer {

  public final ListingFragment fragment;

  public final boolean uriValueFromQrCode;

  public ApiErrorConsumer(ListingFragment fragment, boolean uriValueFromQrCode) {
    this.fragment = fragment;
    this.uriValueFromQrCode = uriValueFromQrCode;
  }

  @Override
  public void accept(Object o) throws Exception {
    Throwable throwable = (Throwable) o;

    // Non-HTTP failures keep code 0. For an HTTP 400 whose body parses to an API error, the
    // error's own code replaces 400.
    int code = 0;
    if (throwable instanceof HttpException) {
      HttpException httpException = (HttpException) throwable;
      code = httpException.code();
      final ResponseApiError apiError = ResponseApiError.fromHttpException(httpException);
      if (apiError != null) {
        code = apiError.getCode();
      }
    }
    ListingFragment.showEnrolmentError(fragment, code, uriValueFromQrCode);
  }
}
