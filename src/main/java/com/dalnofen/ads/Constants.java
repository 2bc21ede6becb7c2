/*
 * Holds two URL constants: an offers API endpoint and a JSON user-info lookup.
 */
package com.dalnofen.ads;

public class Constants {
    public static final String OFFERS_URL = "https://api.offer18.com/api/af/offers";
    public static final String USER_INFO_URL = "http://ip-api.com/json";
}
