/*
 * Shows an enrolment error using only the HTTP status. Unlike ApiErrorConsumer, it does not read
 * an error code from the response body.
 */
package app.listing.callbacks;

import com.alrenix.mobileapp.ui.listing.ListingFragment;

import io.reactivex.functions.Consumer;

import retrofit2.HttpException;

public class ListingErrorConsumer implements Consumer {

  public final ListingFragment fragment;
  public final boolean uriValueFromQrCode;

  public ListingErrorConsumer(ListingFragment fragment,
      boolean uriValueFromQrCode) {
    this.fragment = fragment;
    this.uriValueFromQrCode = uriValueFromQrCode;
  }

  @Override
  public void accept(Object o) throws Exception {
    Throwable throwable = (Throwable) o;

    // Non-HTTP throwables report code 0, while a 404 response reports 404.
    int code = 0;
    if (throwable instanceof HttpException) {
      code = ((HttpException) throwable).code();
    }
    ListingFragment.showEnrolmentError(fragment, code, uriValueFromQrCode);
  }
}
