package app.core;

import c.d.c.t.a_2;

import com.alrenix.mobileapp.model.CountryCode;

import java.util.ArrayList;

/**
 * Type token for list of country codes
 */
public final class CountryCodeListToken extends a_2<ArrayList<CountryCode>> {
}
