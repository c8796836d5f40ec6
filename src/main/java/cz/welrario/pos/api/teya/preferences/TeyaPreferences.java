/*
 * Persists an OAuth token, a store ID and a terminal ID in a private SharedPreferences file so
 * they survive restarts. saveToken writes every token field together with the save time. getToken
 * rebuilds a token object from the stored fields. isTokenValid judges expiry from that save time
 * plus the stored lifetime, so a token must be saved through saveToken for the validity check to
 * mean anything. Store and terminal IDs are written separately, but clearToken wipes them together
 * with the token.
 */
package cz.welrario.pos.api.teya.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import cz.welrario.pos.api.teya.dto.OAuthTokenResponse;

public class TeyaPreferences {
    private static final String PREF_NAME = "TeyaPayPreferences";

    private static final String PREF_TEYA_TOKEN_TYPE = "teya_token_type";
    private static final String PREF_TEYA_ACCESS_TOKEN = "teya_access_token";
    private static final String PREF_TEYA_REFRESH_TOKEN = "teya_refresh_token";
    private static final String PREF_TEYA_SCOPE = "teya_scope";
    private static final String PREF_TEYA_EXPIRES_IN = "teya_expires_in";
    private static final String PREF_TEYA_TIMESTAMP = "teya_timestamp";
    private static final String PREF_TEYA_STORE_ID = "teya_store_id";
    private static final String PREF_TEYA_TERMINAL_ID = "teya_terminal";

    /**
     * All accessors share this one handle, and every instance in the app works on the same named
     * file, so a token saved through one instance is read by another.
     */
    private SharedPreferences preferences;

    // Constructor to initialize SharedPreferences
    public TeyaPreferences(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Save token data to preferences
    public void saveToken(OAuthTokenResponse tokenResponse) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_TEYA_TOKEN_TYPE, tokenResponse.getTokenType());
        editor.putString(PREF_TEYA_ACCESS_TOKEN, tokenResponse.getAccessToken());
        editor.putString(PREF_TEYA_REFRESH_TOKEN, tokenResponse.getRefreshToken());
        editor.putString(PREF_TEYA_SCOPE, tokenResponse.getScope());
        editor.putInt(PREF_TEYA_EXPIRES_IN, tokenResponse.getExpiresIn());
        // The save time is taken on the device, not from the server response, so isTokenValid
        // measures the token lifetime from the moment it was stored locally.
        editor.putLong(PREF_TEYA_TIMESTAMP, System.currentTimeMillis()); // Store the timestamp
        // apply writes to disk asynchronously, but the new values are visible to getToken and
        // isTokenValid at once.
        editor.apply();
    }

    // Get token data from preferences
    public OAuthTokenResponse getToken() {
        String tokenType = preferences.getString(PREF_TEYA_TOKEN_TYPE, null);
        String accessToken = preferences.getString(PREF_TEYA_ACCESS_TOKEN, null);
        String refreshToken = preferences.getString(PREF_TEYA_REFRESH_TOKEN, null);
        String scope = preferences.getString(PREF_TEYA_SCOPE, null);
        int expiresIn = preferences.getInt(PREF_TEYA_EXPIRES_IN, 0);
        long timestamp = preferences.getLong(PREF_TEYA_TIMESTAMP, 0);

        // Only the access token decides whether a token exists; other missing fields come back as
        // null, or 0 for expiresIn.
        if (accessToken == null) {
            return null; // Token not found
        }

        OAuthTokenResponse tokenResponse = new OAuthTokenResponse();
        tokenResponse.setTokenType(tokenType);
        tokenResponse.setAccessToken(accessToken);
        tokenResponse.setRefreshToken(refreshToken);
        tokenResponse.setScope(scope);
        tokenResponse.setExpiresIn(expiresIn);

        return tokenResponse;
    }

    public String getStoreId() {
        return preferences.getString(PREF_TEYA_STORE_ID, null);
    }

    public String getTerminalId() {
        return preferences.getString(PREF_TEYA_TERMINAL_ID, null);
    }

    // Check whether the token is still valid based on the timestamp and expiresIn
    public boolean isTokenValid() {
        long timestamp = preferences.getLong(PREF_TEYA_TIMESTAMP, 0);
        int expiresIn = preferences.getInt(PREF_TEYA_EXPIRES_IN, 0);
        // Worked: a token saved at time T with expiresIn 3600 is valid until T + 3,600,000 ms.
        // With nothing stored, both reads default to 0, so the expiration is 0 and the method
        // returns false.
        long expirationTime = timestamp + expiresIn * 1000;  // Convert expiresIn to milliseconds

        return expirationTime > System.currentTimeMillis();
    }

    // Clear token data, store ID and terminal ID from preferences
    public void clearToken() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_TEYA_TOKEN_TYPE);
        editor.remove(PREF_TEYA_ACCESS_TOKEN);
        editor.remove(PREF_TEYA_REFRESH_TOKEN);
        editor.remove(PREF_TEYA_SCOPE);
        editor.remove(PREF_TEYA_EXPIRES_IN);
        editor.remove(PREF_TEYA_TIMESTAMP);
        editor.remove(PREF_TEYA_STORE_ID);
        editor.remove(PREF_TEYA_TERMINAL_ID);
        editor.apply();
    }

    // Save the store ID separately, separate from token data
    public void saveStoreId(String storeId) {
        // saveToken never touches this key, so the store ID survives token refreshes until
        // clearToken runs.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_TEYA_STORE_ID, storeId);
        editor.apply();
    }

    // Save the terminal ID separately
    public void saveTerminalId(String terminalId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_TEYA_TERMINAL_ID, terminalId);
        editor.apply();
    }
}
