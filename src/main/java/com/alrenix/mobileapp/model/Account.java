/*
 * Holds one enrolled account and converts it between a row of the accounts table, a Parcel and a
 * merge with a server verify response. toContentValues and the Cursor constructor map fields to
 * the DbEntry columns. allowedFactors is stored as JSON, and the device token is wrapped in a
 * small JSON object and AES-encrypted with AppState.aesKey and an IV taken from userId. The
 * Parcelable code copies the string fields, status and factors between components. The
 * ResponseVerifyTotp constructor builds an updated account from an existing one.
 */
package com.alrenix.mobileapp.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.core.GsonProvider;
import app.crypto.CryptoHelper;
import app.device.AppState;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Parcelable {

    public static final String TAG = Account.class.getSimpleName();
    public static final String SERVICE_LOGO_STORAGE_DIR = "service_logos";

    public Account() { }

    /**
     * Column names for the accounts table; _ID and _COUNT come from BaseColumns. logout_pending is
     * declared here, but toContentValues does not write it and the Cursor constructor does not
     * read it.
     */
    public static class DbEntry implements BaseColumns {
        public static final String TABLE_NAME = "accounts";
        public static final String COLUMN_NAME_ALLOWED_FACTORS = "allowed_factors"; // json list
        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        public static final String COLUMN_NAME_ENCRYPTED_DT_TOTP = "encrypted_dt_totp";
        public static final String COLUMN_NAME_ENROLLED_AT = "enrolled_at";
        public static final String COLUMN_NAME_FT_API_SERVER_BASE_URL = "ft_api_server_base_url";
        public static final String COLUMN_NAME_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_SERVICE_NAME = "service_name";
        public static final String COLUMN_NAME_SERVICE_LOGO = "service_logo";
        public static final String COLUMN_NAME_UPDATED_AT = "updated_at";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_USERNAME = "username";
        public static final String COLUMN_NAME_LOGOUT_PENDING = "logout_pending";
    }

    public enum STATUS {
        ENROLLED,
        UNENROLLED
    }

    @SerializedName("user_id")
    public String userId;

    @SerializedName("username")
    public String username;

    @SerializedName("service_id")
    public String serviceId;

    @SerializedName("service_name")
    public String serviceName;

    /**
     * getServiceLogoFile uses the last path segment of this value as the name of the cached logo
     * file.
     */
    public String serviceLogo;

    @SerializedName("device_id")
    public String deviceId;
    @SerializedName("device_token")
    public String deviceToken;

    public String ftApiServerBaseUrl;

    /**
     * status has no database column, so an account read from a Cursor has it null; only parcels
     * carry it.
     */
    public STATUS status;

    public List<String> allowedFactors = new ArrayList<>();

    public Date updatedAt;
    public Date enrolledAt;

    /**
     * Stored as a JSON array string, so a list holding "a" and "b" becomes the text ["a","b"].
     */
    private String getAllowedFactorsDbEntry() {
        return GsonProvider.GSON.toJson(allowedFactors);
    }

    /**
     * The IV is the first 16 bytes of userId in the platform default charset, and copyOfRange pads
     * a shorter userId with zero bytes. A null deviceToken leaves the key out of the JSON, so
     * decoding it later finds no device_token. Any exception, including one from a null userId,
     * returns null, and that null is written to the column.
     */
    private String getEncryptedDtTotpDbEntry() {
        try {
            JSONObject dtTotp = new JSONObject();
            dtTotp.put("device_token", deviceToken);

            byte[] iv = Arrays.copyOfRange(userId.getBytes(), 0, 16);
            return CryptoHelper.encryptAes(dtTotp.toString(), AppState.aesKey, iv);
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    public List<String> getAllowedFactors() {
        return allowedFactors;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public Date getEnrolledAt() {
        return enrolledAt;
    }

    public String getFtApiServerBaseUrl() {
        return ftApiServerBaseUrl;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceLogo() {
        return serviceLogo;
    }

    /**
     * Locates the cached logo inside the private directory returned by getDir; the file may not
     * exist. Only the text after the last '/' is kept, so a value of a/b/logo.png gives logo.png,
     * and because split drops trailing empty strings, a/b/ gives b. Returns null when no logo is
     * set.
     */
    public File getServiceLogoFile(Context context) {
        if (TextUtils.isEmpty(serviceLogo)) {
            return null;
        }

        String[] split = serviceLogo.split("/");
        String fileName = split[split.length - 1];

        File storageDir = context.getDir(SERVICE_LOGO_STORAGE_DIR, Context.MODE_PRIVATE);

        return new File(storageDir, fileName);
    }

    public String getServiceName() {
        return serviceName;
    }

    public STATUS getStatus() {
        return status;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setAllowedFactors(List<String> allowedFactors) {
        this.allowedFactors = allowedFactors;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setEnrolledAt(Date enrolledAt) {
        this.enrolledAt = enrolledAt;
    }

    public void setFtApiServerBaseUrl(String ftApiServerBaseUrl) {
        this.ftApiServerBaseUrl = ftApiServerBaseUrl;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceLogo(String serviceLogo) { this.serviceLogo = serviceLogo; }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * enrolledAt and updatedAt must be non-null because getTime is called on both. If encryption
     * fails, the encrypted column is null, and an account read back from that row has a null
     * deviceToken.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Account.DbEntry.COLUMN_NAME_ALLOWED_FACTORS, getAllowedFactorsDbEntry());
        values.put(Account.DbEntry.COLUMN_NAME_DEVICE_ID, deviceId);
        values.put(Account.DbEntry.COLUMN_NAME_ENCRYPTED_DT_TOTP, getEncryptedDtTotpDbEntry());
        values.put(Account.DbEntry.COLUMN_NAME_ENROLLED_AT, enrolledAt.getTime());
        values.put(Account.DbEntry.COLUMN_NAME_FT_API_SERVER_BASE_URL, ftApiServerBaseUrl);
        values.put(Account.DbEntry.COLUMN_NAME_SERVICE_ID, serviceId);
        values.put(Account.DbEntry.COLUMN_NAME_SERVICE_NAME, serviceName);
        values.put(Account.DbEntry.COLUMN_NAME_SERVICE_LOGO, serviceLogo);
        values.put(Account.DbEntry.COLUMN_NAME_USER_ID, userId);
        values.put(Account.DbEntry.COLUMN_NAME_USERNAME, username);
        values.put(Account.DbEntry.COLUMN_NAME_UPDATED_AT, updatedAt.getTime());
        return values;
    }

    /**
     * Inverse of getEncryptedDtTotpDbEntry, using the same userId-derived IV. If decryption or
     * JSON parsing fails, deviceToken keeps its previous value.
     */
    private void setDeviceTokenAndTOTPFromDB(String encrypted) {
        String decrypted = "";
        try {
            byte[] iv = Arrays.copyOfRange(userId.getBytes(), 0, 16);
            decrypted = CryptoHelper.decryptAes(encrypted, AppState.aesKey, iv);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Returning here skips JSON parsing, which would otherwise run on an empty string.
            return;
        }

        try {
            JSONObject dtTotp = new JSONObject(decrypted);
            // getString throws when the key is absent, for example when the token was null at
            // encryption time; deviceToken then keeps its value.
            deviceToken = dtTotp.getString("device_token");
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor exactly. updatedAt and enrolledAt are
     * not written, so an account rebuilt from a parcel has both null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(username);
        dest.writeString(serviceId);
        dest.writeString(serviceName);
        dest.writeString(serviceLogo);
        dest.writeString(deviceId);
        dest.writeString(deviceToken);
        dest.writeString(ftApiServerBaseUrl);

        // -1 encodes a null status, and every other value is an ordinal, so the writer and the
        // reader must share the same enum order.
        dest.writeInt(status == null ? -1 : status.ordinal());

        dest.writeStringList(allowedFactors);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Creator<Account>() {

        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public Account(Parcel source) {
        this.userId = source.readString();
        this.username = source.readString();
        this.serviceId = source.readString();
        this.serviceName = source.readString();
        this.serviceLogo = source.readString();
        this.deviceId = source.readString();
        this.deviceToken = source.readString();
        this.ftApiServerBaseUrl = source.readString();

        int status = source.readInt();
        this.status = status == -1 ? null : STATUS.values()[status];

        // readStringList fills an existing list, so the list is created before the call.
        this.allowedFactors = new ArrayList<>();
        source.readStringList(allowedFactors);
    }

    /**
     * Copies identity, service and token fields from account, takes allowedFactors, serviceLogo
     * and enrolledAt from the response, and sets updatedAt to now. status is not copied and stays
     * null.
     */
    public Account(Account account, ResponseVerifyTotp resp, String ftApiServerBaseUrl) {
        this.allowedFactors = resp.getAllowedFactors();
        this.deviceId = account.getDeviceId();
        this.deviceToken = account.getDeviceToken();
        this.serviceId = account.getServiceId();
        this.serviceName = account.getServiceName();
        this.serviceLogo = resp.getServiceLogo();
        this.updatedAt = new Date();
        this.userId = account.getUserId();
        this.username = account.getUsername();
        try {
            // On a parse failure enrolledAt stays null. The time is UTC, and the first three of the
            // fraction's nine digits are the milliseconds.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // replaceFirst keeps the dot and the first three fraction digits and drops the rest,
            // so .123456789 becomes .123. Otherwise SimpleDateFormat would read the whole run of
            // digits as a millisecond count.
            this.enrolledAt = format.parse(resp.getEnrolledAt().replaceFirst("(\\.\\d{3})\\d*", "$1"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.ftApiServerBaseUrl = ftApiServerBaseUrl;
    }

    /**
     * Reads a row shaped like toContentValues' output; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is missing. Dates are rebuilt from epoch milliseconds.
     * userId is read before the encrypted column because decryption derives its IV from userId.
     */
    public Account(Cursor res) {
        int idx = res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_ALLOWED_FACTORS);
        // Gson returns null for a null column, so allowedFactors can end up null rather than an
        // empty list.
        this.allowedFactors = GsonProvider.GSON.fromJson(res.getString(idx), new TypeToken<ArrayList<String>>(){}.getType());

        this.deviceId = res.getString(res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_DEVICE_ID));

        idx = res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_ENROLLED_AT);
        this.enrolledAt = new Date(res.getLong(idx));
        this.ftApiServerBaseUrl = res.getString(res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_FT_API_SERVER_BASE_URL));

        this.serviceId = res.getString(res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_SERVICE_ID));
        this.serviceName = res.getString(res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_SERVICE_NAME));
        this.serviceLogo = res.getString(res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_SERVICE_LOGO));

        idx = res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_UPDATED_AT);
        this.updatedAt = new Date(res.getLong(idx));

        this.userId = res.getString(res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_USER_ID));
        this.username = res.getString(res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_USERNAME));

        idx = res.getColumnIndexOrThrow(DbEntry.COLUMN_NAME_ENCRYPTED_DT_TOTP);
        setDeviceTokenAndTOTPFromDB(res.getString(idx));
    }
}
