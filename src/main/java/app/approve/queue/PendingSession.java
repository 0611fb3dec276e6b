/*
 * Carries one approval prompt: its session id, type, account, extra data and the user's decision.
 * The two-argument constructor builds it from a server response. It starts in state UNKNOWN, and
 * getDecisionName turns the final state into a decision string. The expiry is stored in epoch
 * milliseconds with a 4-second safety margin, and isExpired compares it with the current time. The
 * object travels between components as a Parcelable. writeToParcel and the Parcel constructor must
 * read and write the fields in the same order.
 */
package app.approve.queue;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.Dtbd;
import com.alrenix.mobileapp.model.ResponseSession;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds the information of an approval prompt that the user has to decide on.
 */
public class PendingSession implements Parcelable {
    public boolean requestUserLocation;
    public long expiresAtMillis;
    public String sessionId;
    public String type;
    public boolean fromUri;
    public Account account;
    public SessionOutcome state;
    public Boolean approveCombo;
    public Dtbd dtbd;

    /**
     * A null or empty type becomes "Login". For example, expires = 100 gives expiresAtMillis =
     * (100 − 4) × 1000 = 96000.
     */
    public PendingSession(Account account, String sessionId, long expires, String type, Boolean approveCombo, Dtbd dtbd, Boolean requestUserLocation) {
        this.state = SessionOutcome.UNKNOWN;
        this.approveCombo = approveCombo;
        this.dtbd = dtbd;

        // The expiry is given in epoch seconds; the session is treated as expired 4 seconds earlier
        this.expiresAtMillis = (expires - 4) * 1000;

        this.sessionId = sessionId;
        if (TextUtils.isEmpty(type)) {
            this.type = "Login";
        } else {
            this.type = type;
        }
        this.account = account;
        this.requestUserLocation = requestUserLocation;
    }

    /**
     * UNKNOWN and REJECT_INITIAL have no decision name and return the empty string, as does a
     * null-free default.
     */
    public String getDecisionName() {
        switch (state) {
            case APPROVE:
                return "approve";
            case REJECT_NO_FRAUD:
                return "reject";
            case REJECT_FRAUD:
                return "fraud";
            default:
                return "";
        }
    }

    /**
     * The response timeout is passed as the expiry, in epoch seconds.
     */
    public PendingSession(ResponseSession session, Account account) {
        this(
                account,
                session.getSessionId(),
                session.getTimeout(),
                session.getType(),
                session.getApproveCombo(),
                session.getDtbd(),
                session.getRequestUserLocation());
    }

    /**
     * getTimeInMillis is epoch time, so the UTC zone does not change the result. Integer division
     * truncates, so less than a full second left already counts as expired. A delta of 999 ms
     * gives 0, which is expired, while 1000 ms gives 1, which is not.
     */
    public boolean isExpired() {
        TimeZone curTimeZone = TimeZone.getTimeZone("UTC");
        Calendar curTime = GregorianCalendar.getInstance(curTimeZone);
        long timeDelta = expiresAtMillis - curTime.getTimeInMillis();
        return timeDelta / 1000 <= 0;
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor.
     */
    public static final Creator<PendingSession> CREATOR =
            new Creator<PendingSession>() {
                @Override
                public PendingSession createFromParcel(Parcel in) {
                    return new PendingSession(in);
                }

                @Override
                public PendingSession[] newArray(int count) {
                    return new PendingSession[count];
                }
            };

    /**
     * Ordinals are written to the parcel, so reordering or inserting constants changes the meaning
     * of parcelled values.
     */
    public enum SessionOutcome {
        UNKNOWN,
        APPROVE,
        REJECT_INITIAL,
        REJECT_NO_FRAUD,
        REJECT_FRAUD
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (this.requestUserLocation ? 1 : 0));
        parcel.writeLong(this.expiresAtMillis);
        parcel.writeString(this.sessionId);
        parcel.writeString(this.type);
        parcel.writeByte((byte) (this.fromUri ? 1 : 0));
        // -1 marks a null state, and the Parcel constructor turns it back into null.
        parcel.writeInt(this.state == null ? -1: this.state.ordinal());
        parcel.writeByte((byte) (this.approveCombo ? 1 : 0));
        // account and dtbd go last, so the constructor reads them last with their own class
        // loaders.
        parcel.writeParcelable(account, 0);
        parcel.writeParcelable(dtbd, 0);
    }

    public PendingSession(Parcel in) {
        requestUserLocation = in.readByte() != 0;
        expiresAtMillis = in.readLong();
        sessionId = in.readString();
        type = in.readString();
        fromUri = in.readByte() != 0;
        int outcomeIndex = in.readInt();
        // Maps the written ordinal back to its constant, for example 2 to REJECT_INITIAL.
        state = outcomeIndex == -1 ? null : SessionOutcome.values()[outcomeIndex];
        approveCombo = in.readByte() != 0;
        account = in.readParcelable(Account.class.getClassLoader());
        dtbd = in.readParcelable(Dtbd.class.getClassLoader());
    }
}
