package app.core;

import com.google.gson.reflect.TypeToken;

import com.alrenix.mobileapp.model.CountryCode;

import java.util.ArrayList;

/**
 * Type token for list of country codes
 */
public final class CountryCodeListToken extends TypeToken<ArrayList<CountryCode>> {
}
