/*
 * Handles a session fetched from a URI by queueing it for approval and showing it, or by reporting
 * a URI error.
 */
package app.listing.callbacks;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.ResponseSession;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.mobileapp.ui.listing.ListingFragment;

import app.approve.queue.ApproveQueue;
import app.approve.queue.PendingSession;

import io.reactivex.functions.Consumer;

public class SessionConsumer implements Consumer {
  public final ListingFragment fragment;
  public final Account account;

  public SessionConsumer(ListingFragment fragment, Account account) {
    this.fragment = fragment;
    this.account = account;
  }

  @Override
  public void accept(Object o) throws Exception {
    ResponseSession responseSession = (ResponseSession) o;
    final PendingSession session = new PendingSession(responseSession, account);
    session.fromUri = true;
    // A session is shown only when its expiry is positive and the queue accepts it. An expiry of
    // 0, or a session the queue rejects, leads to the URI error instead.
    if (session.expiresAtMillis > 0L &&
        ApproveQueue.getInstance().enqueue(session)) {
      // The fragment's getContext() must be a HomeActivity, or the cast throws ClassCastException.
      ApproveQueue.getInstance().tryShowNext((HomeActivity) fragment.getContext());
    } else {
      fragment.showUriError(false);
    }
  }
}
