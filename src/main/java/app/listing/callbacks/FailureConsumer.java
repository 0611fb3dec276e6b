/*
 * Reports any failure as a URI error on the listing fragment, ignoring the failure's content.
 */
package app.listing.callbacks;

import com.alrenix.mobileapp.ui.listing.ListingFragment;

import io.reactivex.functions.Consumer;

public class FailureConsumer implements Consumer {
  public final ListingFragment fragment;

  public FailureConsumer(ListingFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void accept(Object o) throws Exception {
    // The false argument is passed unchanged to showUriError for every failure.
    fragment.showUriError(false);
  }
}
