package app.listing.callbacks;

import com.alrenix.mobileapp.ui.listing.ListingFragment;

import io.reactivex.functions.Consumer;

/**
 * Ignores the error. No UI is shown.
 */
public class ErrorLogConsumer implements Consumer {
  public ErrorLogConsumer(ListingFragment fragment) {

  }

  @Override
  public void accept(Object o) throws Exception {
  }
}
