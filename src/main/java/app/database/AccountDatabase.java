/*
 * Stores enrolled accounts in one SQLite table, usually through the shared instance from
 * getInstance, though the constructor is also public. All three reads select the same eleven
 * columns, order by enrolled_at descending and hand the cursor row to Account. Updates write back
 * whatever Account.toContentValues produces, keyed by user_id. The logout_pending flag splits rows
 * into active ones (0) and pending ones (1); the single-account reads and listAccounts return
 * active rows by default.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alrenix.mobileapp.model.Account;

import java.util.ArrayList;
import java.util.List;

public class AccountDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "com.swisscom.mobileid.sqlite";
    private static final String TABLE_ACCOUNTS = "accounts";
    public static AccountDatabase instance;
    public static final String TAG = AccountDatabase.class.getSimpleName();

    public AccountDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper. It keeps the application
     * context, so passing an Activity does not tie the helper to that Activity's lifetime.
     */
    public static synchronized AccountDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AccountDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public void deleteAccount(String userId) {
        SQLiteDatabase db = getWritableDatabase();
        // The subquery yields userId itself when any row has it, and nothing otherwise. So this
        // removes every row with that user_id across all device_id values, and an unknown id
        // deletes nothing.
        db.delete(TABLE_ACCOUNTS, "user_id=(SELECT user_id FROM " + TABLE_ACCOUNTS + " WHERE user_id=? LIMIT 1)", new String[]{userId});
    }

    public Account loadAccount(String userId) {
        return loadAccount(userId, false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // SQL errors here are printed and swallowed, so a failed create leaves no table and
            // later queries fail instead.
            db.execSQL("CREATE TABLE IF NOT EXISTS accounts (allowed_factors TEXT,device_id TEXT,encrypted_dt_totp TEXT,user_id TEXT,username TEXT,service_id TEXT,service_name TEXT,service_logo TEXT,ft_api_server_base_url TEXT,enrolled_at DATETIME,updated_at DATETIME,logout_pending INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up. From version 1 both columns are added; from 2 or 3 only logout_pending
        // is added, and version 3 needs nothing. A failing ALTER, such as one for a column that
        // already exists, is printed and the next step still runs.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE accounts ADD COLUMN service_logo TEXT");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE accounts ADD COLUMN logout_pending INTEGER DEFAULT 0");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overriding replaces SQLiteOpenHelper's default, which throws on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades keep the existing schema.
    }

    public Account loadAccount(String userId, boolean allowAccountLogout) {
        SQLiteDatabase db = getReadableDatabase();

        // With allowAccountLogout false, rows awaiting logout are invisible, so a pending account
        // loads as null.
        String selection = allowAccountLogout ? "user_id=?" : "user_id=? AND logout_pending=0";

        // Limit 1 with enrolled_at DESC picks the newest enrollment when several rows share the
        // user_id.
        Cursor cursor = db.query(TABLE_ACCOUNTS, new String[]{"allowed_factors", "device_id", "encrypted_dt_totp", "enrolled_at", "ft_api_server_base_url", "service_id", "service_name", "service_logo", "updated_at", "user_id", "username"}, selection, new String[]{userId}, null, null, "enrolled_at DESC", "1");
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                return new Account(cursor);
            } else {
                return null;
            }
        } finally {

            cursor.close();
        }
    }

    public Account loadAccountByDevice(String userId, String deviceId) {

        // Always hides logout-pending rows; there is no flag to include them.
        String selectionBase = "user_id=? AND device_id=?" + " AND logout_pending=0";
        Cursor cursor = getReadableDatabase().query(TABLE_ACCOUNTS,
                new String[]{"allowed_factors", "device_id", "encrypted_dt_totp", "enrolled_at", "ft_api_server_base_url", "service_id", "service_name", "service_logo", "updated_at", "user_id", "username"},
                selectionBase,
                new String[]{userId, deviceId},
                null, null,
                "enrolled_at DESC",
                "1");
        Account account = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    account = new Account(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return account;
    }

    public List<Account> listAccounts() {
        return listAccountsByLogoutPending(false);
    }

    public final List<Account> listAccountsByLogoutPending(boolean logoutPending) {
        SQLiteDatabase db = getReadableDatabase();
        // The selection is one of two fixed literals, logout_pending=0 or logout_pending=1, so no
        // argument array is needed. Rows come newest enrollment first, and no matching rows yields
        // an empty list.
        Cursor cursor = db.query(TABLE_ACCOUNTS, new String[]{"allowed_factors", "device_id", "encrypted_dt_totp", "enrolled_at", "ft_api_server_base_url", "service_id", "service_name", "service_logo", "updated_at", "user_id", "username"}, new StringBuilder("logout_pending").append(logoutPending ? "=1" : "=0").toString(), null, null, null, "enrolled_at DESC");
        List<Account> loadAccounts = new ArrayList<>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                do {
                    loadAccounts.add(new Account(cursor));
                } while (cursor.moveToNext());
            }

            return loadAccounts;
        } finally {
            cursor.close();
        }
    }

    public void updateAccount(Account account) {
        SQLiteDatabase db = getWritableDatabase();
        // Every row with this user_id is overwritten, including rows for other devices and pending
        // rows.
        db.update(TABLE_ACCOUNTS, account.toContentValues(), "user_id=?", new String[]{account.getUserId()});
    }
}
