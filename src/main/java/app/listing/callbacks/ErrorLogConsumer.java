package app.listing.callbacks;

import com.alrenix.mobileapp.ui.listing.ListingFragment;

import e.a.z.f_2;

/**
 * Only calls toString on the error. No UI is shown.
 */
public class ErrorLogConsumer implements f_2 {
  public ErrorLogConsumer(ListingFragment fragment) {

  }

  @Override
  public void a(Object o) throws Exception {
    Throwable throwable = (Throwable) o;
    throwable.toString();
  }
}
