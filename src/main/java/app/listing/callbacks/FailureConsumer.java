package app.listing.callbacks;

import com.alrenix.mobileapp.ui.listing.ListingFragment;

import e.a.z.f_2;

/**
 * Any error while fetching a URI session shows the same error as a rejected session.
 */
public class FailureConsumer implements f_2 {
  public final ListingFragment fragment;

  public FailureConsumer(ListingFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void a(Object o) throws Exception {
    Throwable throwable = (Throwable) o;

    throwable.toString();
    fragment.showUriError(false);
  }
}
