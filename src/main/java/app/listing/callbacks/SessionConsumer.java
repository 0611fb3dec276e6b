package app.listing.callbacks;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.ResponseSession;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.mobileapp.ui.listing.ListingFragment;

import app.approve.queue.ApproveQueue;
import app.approve.queue.PendingSession;

import e.a.z.f_2;

/**
 * Queues a session fetched from a URI and shows its approval.
 */
public class SessionConsumer implements f_2 {
  public final ListingFragment fragment;
  public final Account account;

  public SessionConsumer(ListingFragment fragment, Account account) {
    this.fragment = fragment;
    this.account = account;
  }

  @Override
  public void a(Object o) throws Exception {
    ResponseSession responseSession = (ResponseSession) o;
    final PendingSession session = new PendingSession(responseSession, account);
    session.fromUri = true;
    // Expiry is checked first, so sessions without a positive expiry never reach the queue. A
    // rejected enqueue also shows the URI error.
    if (session.expiresAtMillis > 0L &&
        ApproveQueue.getInstance().enqueue(session)) {
      // The fragment's l() must be a HomeActivity, or the cast throws ClassCastException.
      ApproveQueue.getInstance().showApproval((HomeActivity) fragment.l());
    } else {
      fragment.showUriError(false);
    }
  }
}
