/*
 * Shows the stored accounts in a list with an empty-state panel, and handles a deep link or
 * scanned QR code passed in through the arguments. newInstance stores the URI and its source.
 * onViewCreated builds the adapter, parses that URI and then acts on its host: "auth" with a
 * stored account starts a session request, and "enroll" on a trusted server with no stored account
 * starts enrollment. Network calls run on the IO scheduler and deliver results on the main thread
 * to consumer objects that hold a reference to this fragment. showUriError and showEnrolmentError
 * turn failures into dialogs and return without showing anything once isAdded() is false.
 */
package com.alrenix.mobileapp.ui.listing;

import net.api.ApiProvider;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.device.AppState;
import app.device.FeatureFlags;
import app.device2.DeviceInfo;
import app.device2.TokenDeviceInfo;
import app.device2.TrustedDomains;
import app.core.AppUtils;
import app.core.DeepLinkData;
import app.core.DeviceKeys;
import app.core.SnackbarQueue;
import app.crypto.CryptoHelper;
import app.database.AccountDatabase;
import app.listing.callbacks.AccountStatusConsumer;
import app.listing.callbacks.EnrollConsumer;
import app.listing.callbacks.ErrorLogConsumer;
import app.listing.callbacks.FailureConsumer;
import app.listing.callbacks.ListingErrorConsumer;
import app.listing.callbacks.SessionConsumer;
import app.ui.base.ActionBarFragment;
import app.ui.account.AccountAdapter;
import app.ui.account.BaseAccountAdapter;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.DeviceStatus;
import com.alrenix.mobileapp.net.fcm.FTFirebaseMessagingService;
import com.alrenix.mobileapp.ui.accountinfo.AccountInfoActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.alrenix.mobileapp.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListingFragment extends ActionBarFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = ListingFragment.class.getSimpleName();

    /**
     * onViewCreated reads both arguments back under these same keys; a null or empty uriValue
     * means the fragment only lists accounts.
     */
    public static Fragment newInstance(final String uriValue, final boolean uriValueFromQrCode) {
        final Fragment fragment = new ListingFragment();
        final Bundle bundle =  new Bundle();
        bundle.putString("uri_value", uriValue);
        bundle.putBoolean("uri_value_from_qr_code", uriValueFromQrCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Assigned in onViewCreated. onResume, refreshAccountList and refreshAccountsStatus all
     * dereference it, so they must run after the view is created.
     */
    public BaseAccountAdapter adapter;
    /**
     * Set from the host context in onAttach and cleared in onDetach; the add-account click handler
     * checks it for null before calling it.
     */
    public ListingListener listener;
    /**
     * Not assigned in this class; onPause tolerates it being null.
     */
    public SnackbarQueue snackbarQueue;

    @BindView(R.id.listing_empty_layout)
    public LinearLayout listingEmptyLayout;
    @BindView(R.id.listing_title_text)
    public TextView listingEmptyTitleView;
    @BindView(R.id.add_account_button)
    public MaterialButton addAccountButton;
    @BindView(R.id.listing_e2e_app_title)
    public TextView listingE2EAppTitle;

    @Override
    public void onDetach() {
        super.onDetach();
        // After this runs, the binding's add-account click handler sees null and ignores taps.
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (snackbarQueue != null) {
            // remove any remaining snackbars
            final BaseTransientBottomBar currentSnackbar = snackbarQueue.snackbar;
            if (currentSnackbar != null) {
                currentSnackbar.dismiss();
            }
            // Queued messages are cleared as well as the visible snackbar, so messages queued
            // before the pause are dropped rather than shown later.
            snackbarQueue.messages.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty adapter skips both the redraw and the status request, so no network call is
        // made when there are no accounts.
        if (!adapter.isEmpty()) {
            adapter.notifyDataSetChanged();
            refreshAccountsStatus();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Refresh status flag for all accounts.
     */
    public final void refreshAccountsStatus() {
        // Groups user ids by server so that each server gets one request. For example, u1 and u2
        // on server A and u3 on server B give {A:[u1,u2], B:[u3]}, which means two requests.
        final Map<String, ArrayList<String>> account_ids_by_server = AppUtils.groupByServer(this.adapter.accounts);

        for (final String server : account_ids_by_server.keySet()) {
            final ArrayList<String> user_ids = account_ids_by_server.get(server);

            final DeviceInfo deviceInfo = new DeviceInfo(getContext());
            // Device info is sent only when its OS version differs, ignoring case, from
            // AppState.lastReportedOsVersion; the consumer gets both the flag and the info object.
            final boolean shouldSendDeviceInfo = !deviceInfo.osVersion.equalsIgnoreCase(AppState.lastReportedOsVersion);

            final HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("user_ids", user_ids);
            if (shouldSendDeviceInfo) {
                parameters.put("device_info", deviceInfo);
            }

            // The request runs on the IO scheduler, and results and errors come back on the main
            // thread, where the consumers may touch views.
            ApiProvider.instance.getLocalService().accountsStatus(parameters, ApiProvider.instance.baseUrlHeaders(server))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(new AccountStatusConsumer(this, shouldSendDeviceInfo, deviceInfo),
                            new ErrorLogConsumer(this));
        }
    }

    /**
     * Refresh account adapter list.
     */
    public final void refreshAccountList() {
        // Reads all accounts synchronously on the calling thread.
        final List<Account> accounts = AccountDatabase.getInstance(getContext()).listAccounts();

        if (!accounts.isEmpty()) {
            // hide empty explanation
            this.listingEmptyLayout.setVisibility(View.INVISIBLE);
        } else {
            // show empty explanation
            this.listingEmptyLayout.setVisibility(View.VISIBLE);
        }
        // Replaces the adapter's list, then notifies it so the ListView redraws with the new rows.
        this.adapter.accounts = accounts;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Display an error dialog when a deep link URI could not be parsed or no account could
     * be found for the user id in the URI.
     *
     * @param fromQrCode whether to display enroll specific or authentication specific error
     */
    public final void showUriError(final boolean fromQrCode) {
        // Returns without showing anything while isAdded() is false.
        if (!isAdded()) {
            return;
        }

        // A QR-code failure gets the enrolment title and the invalid-QR message; a deep-link
        // failure gets the generic error title and the parse-error message.
        if (fromQrCode) {
            showError(R.string.alert_title_enrolment_failed, getString(R.string.error_enrolment_invalid_qrcode));
        } else {
            showError(R.string.alert_title_error, getString(R.string.error_parsing_uri));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Casts the row item to Account, so the adapter must hold Account objects; the tap opens
        // the account details screen.
        final Account account = (Account) parent.getItemAtPosition(position);

        final Activity activity = getActivity();
        activity.startActivity(AccountInfoActivity.createIntent(activity, account));
    }

    public interface ListingListener {
        void onAddAccountClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the host doesn't implement ListingListener, so a listener exists whenever the
        // fragment is attached.
        if (context instanceof ListingListener) {
            this.listener = (ListingListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ListingListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_listing,
                container,
                false);
        // Fills the @BindView fields from the inflated layout; those fields can't be used before
        // this call.
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showLogo();
      if (FeatureFlags.debugFlag) {
        listingE2EAppTitle.setText(getResources().getString(R.string.e2e_banner_message, "Prod"));
      }
        final Context context = getContext();
        // Loads the medium typeface from assets once and caches it in a static field that later
        // instances reuse.
        if (DeviceKeys.mediumTypeface == null) {
            DeviceKeys.mediumTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-Medium.ttf");
        }
        listingEmptyTitleView.setTypeface(DeviceKeys.mediumTypeface);
        // setup list adapter for accounts
        this.adapter = new AccountAdapter(getContext());
        // The adapter is created here. onResume() and both refresh methods read it.
        ListView listingAccountsView = view.findViewById(R.id.listing_list_view);
        listingAccountsView.setAdapter(this.adapter);
        // Row taps are routed to onItemClick.
        listingAccountsView.setOnItemClickListener(this);
        addAccountButton.setTypeface(DeviceKeys.getDefaultTypeface(getContext()));

        // Both values come from newInstance; getArguments() returns null if setArguments was never
        // called.
        final boolean uriValueFromQrCode = getArguments().getBoolean("uri_value_from_qr_code");
        final String uriValue = getArguments().getString("uri_value");
        // A null or empty URI skips all link handling.
        if (!TextUtils.isEmpty(uriValue)) {
            final DeepLinkData data = DeepLinkData.parse(getString(R.string.URL_SCHEME_PREFIX), uriValue, uriValueFromQrCode);
            // A null result means the URI didn't parse for this scheme prefix. Hosts are compared
            // ignoring case, and any host other than "auth" or "enroll" is ignored.
            if (data == null) {
                this.showUriError(uriValueFromQrCode);
            } else if (data.host.equalsIgnoreCase("auth")) {
                final String userId = data.userId;
                // Only a stored account can start the login flow; an unknown user id shows the URI
                // error.
                final Account account = AccountDatabase.getInstance(getContext()).loadAccount(userId);
                if (account != null) { // this account already exists
                    // start auth flow
                    final String sessionToken = data.sessionToken;

                    final HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("device_status", new DeviceStatus(getContext()));
                    parameters.put("session_token", sessionToken);

                    // log in
                    ApiProvider.instance.getService().sessionInfo(ApiProvider.instance.buildHeaders(account.getUserId()), parameters)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(new SessionConsumer(this, account),
                                    new FailureConsumer(this));
                } else {
                    // cannot find an account for the provided user id, show error dialog
                    this.showUriError(uriValueFromQrCode);
                }
            } else if (data.host.equalsIgnoreCase("enroll")) {
                // eagerly check that we are already enrolled
                final String server = data.apiServer;
                final String userId = data.userId;
                // This lookup only decides whether to enroll. When the account is already stored,
                // shouldEnroll stays false and no request or dialog follows.
                final Account account = AccountDatabase.getInstance(getActivity().getApplicationContext()).loadAccount(userId, false);
                boolean accountExists = (account != null);
                boolean shouldEnroll = false;
                if (!accountExists) {
                    // if the URL is not trusted, show an error and disable enrollment
                    final boolean isUrlTrusted = TrustedDomains.isTrustedUrl("https://" + server);
                    shouldEnroll = isUrlTrusted;
                    if (!isUrlTrusted && this.isAdded()) {
                        showError(R.string.alert_title_enrolment_failed,
                                getString(R.string.error_enrolment_invalid_qrcode));
                    }
                }
                if (shouldEnroll) {
                    // The enroll body carries the activation code, device info, device status,
                    // push token and the public key of AppState's RSA key pair in PEM form.
                    final String activation_code = data.activationCode;
                    final String server_url = "https://" + server;
                    final HashMap<String, Object> parameters = new HashMap<>();
                    final TokenDeviceInfo deviceInfo = new TokenDeviceInfo(getContext());
                    parameters.put("activation_code", activation_code);
                    parameters.put("device_info", deviceInfo);
                    parameters.put("device_status", new DeviceStatus(getContext()));
                    parameters.put("pns_token", FTFirebaseMessagingService.getFcmToken(getContext()));
                    try {
                        // If encoding the public key throws, the method returns inside the catch
                        // and no enrollment request is sent.
                        final String encodedPublicKey = CryptoHelper.encodePublicKeyPem(AppState.rsaKeyPair.getPublic());
                        parameters.put("public_key", encodedPublicKey);
                    } catch (Exception ex) {
                        final String allowedFactorsEncoded = "[\"approve\",\"passcode\",\"qr_code\",\"sms\"]";
                        final SQLiteDatabase db = AccountDatabase.getInstance(getContext()).getWritableDatabase();
                        db.execSQL("UPDATE accounts SET allowed_factors=?", new String[]{allowedFactorsEncoded});
                        refreshAccountList();
                        return;
                    }

                    // Enrollment goes to the server named in the link, using its https URL for the
                    // headers. The success consumer gets the same parameters, device info,
                    // activation code and QR flag.
                    ApiProvider.instance.getService().enroll(parameters, ApiProvider.instance.baseUrlHeaders(server_url))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(new EnrollConsumer(this, deviceInfo, parameters, activation_code, server_url, uriValueFromQrCode),
                                    new ListingErrorConsumer(this, uriValueFromQrCode));
                }
            }
        }
        // reset the allowed factors of all stored accounts
        final String allowedFactorsEncoded = "[\"approve\",\"passcode\",\"qr_code\",\"sms\"]";
        final SQLiteDatabase db = AccountDatabase.getInstance(getContext()).getWritableDatabase();
        db.execSQL("UPDATE accounts SET allowed_factors=?", new String[]{allowedFactorsEncoded});
        refreshAccountList();
    }

    /**
     * Static so a callback can report on a given fragment. Nothing is shown while isAdded() is false.
     */
    public static void showEnrolmentError(final ListingFragment listingFragment,
                                          final int httpStatusCode,
                                          final boolean uriValueFromQrCode) {
        // Callbacks can arrive after the fragment has left its activity; returning here avoids
        // calling getString with no context.
        if (!listingFragment.isAdded()) {
            return;
        }

        // Only 400, 412 and 500 get their own handling. For example, a 404 falls through to
        // default and shows the network message.
        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // A 400 shows the invalid-QR message for a scanned code and the parse-error
                // message for a deep link.
                if (uriValueFromQrCode) {
                    listingFragment.showError(R.string.alert_title_enrolment_failed,
                            listingFragment.getString(R.string.error_enrolment_invalid_qrcode));
                } else {
                    // if we could not enroll a code from deep link, the deep link is invalid
                    listingFragment.showError(R.string.alert_title_enrolment_failed,
                            listingFragment.getString(R.string.error_parsing_uri));
                }
                break;

            case HttpURLConnection.HTTP_PRECON_FAILED:
                // no dialog for a failed precondition
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                // server error
                listingFragment.showError(R.string.alert_title_enrolment_failed,
                        listingFragment.getString(R.string.error_enrolment_server_error));
                break;

            default:
                // network or other error
                listingFragment.showError(R.string.alert_title_enrolment_failed,
                        listingFragment.getString(R.string.error_enrolment_network));
                break;
        }
    }
}
