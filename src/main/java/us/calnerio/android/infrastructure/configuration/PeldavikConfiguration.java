/*
 * Fetches a flat JSON object of key/value pairs from a fixed base URL, with the stored parameters
 * as the query string, and copies it into SharedPreferences, which all reads use. fetchIfNeeded
 * runs buildUrl, executeRequest, fetch and updateConfigurationIfNecessary in that order, and
 * fetchAsync runs the same path on the supplied executor. A successful fetch sets isFetched, and
 * any parameter change clears it, so the next fetchIfNeeded asks the server again.
 */
package us.calnerio.android.infrastructure.configuration;

import android.content.SharedPreferences;
import android.util.Pair;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches key/value configuration from a remote URL and stores it in SharedPreferences
 */
public class PeldavikConfiguration {

  private static final String TAG = PeldavikConfiguration.class.getSimpleName();

  private final String url;
  private final OkHttpClient httpClient;

  private final Map<String, String> parameters;
  private final Executor executor;
  private boolean isFetched = false;
  /**
   * Never reset to false once set.
   */
  private boolean isUpdated = false;
  private final SharedPreferences sharedPreferences;

  public PeldavikConfiguration(String url, OkHttpClient okHttpClient, Executor executor,
                             SharedPreferences sharedPreferences) {
    this.url = url;
    this.httpClient = okHttpClient;
    this.executor = executor;
    this.sharedPreferences = sharedPreferences;
    parameters = new HashMap<>();
  }

  public void addParameter(String key, String value) {
    try {
      // Key and value are both URL-encoded, so "a b" is stored as "a+b"; a repeated key replaces
      // the earlier value.
      parameters.put(URLEncoder.encode(key, "UTF-8"),
          URLEncoder.encode(value, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    isFetched = false;
  }

  public void removeParameter(String key) {
    parameters.remove(key);
    isFetched = false;
  }

  public String getConfiguration(String key) {
    // Reads only the stored copy, so fetched values appear only after
    // updateConfigurationIfNecessary has written them.
    return sharedPreferences.getString(key, "");
  }

  public boolean isFetched() {
    return isFetched;
  }

  public boolean isUpdated() {
    return isUpdated;
  }

  public boolean fetchIfNeeded() {

    if (isFetched())
      return false;

    Pair<Boolean, Map<String, String>> fetchResult = fetch();
    // On failure isFetched stays false, so a later call retries.
    if (!fetchResult.first) return false;

    // Set fetched to true so we don't fetch it again
    isFetched = true;

    updateConfigurationIfNecessary(fetchResult.second);
    return true;
  }

  /**
   * The callback runs on the executor's thread after the attempt, whether it succeeded, failed or
   * was skipped.
   */
  public void fetchAsync(final Runnable callback) {

    executor.execute(new Runnable() {
      @Override
      public void run() {
        fetchIfNeeded();

        callback.run();
      }
    });

  }

  Pair<Boolean, Map<String, String>> fetch() {

    Map<String, String> configurationMap = new HashMap<>();
    boolean isFetched = false;

    String url = buildUrl();
    try {
      String response = executeRequest(url);

      JSONObject responseJ = new JSONObject(response);
      Iterator<?> keys = responseJ.keys();

      // A JSONException partway through leaves some entries in the map, but the flag stays false
      // and fetchIfNeeded discards them.
      while (keys.hasNext()) {
        String key = (String) keys.next();
        String value = responseJ.getString(key);
        configurationMap.put(key, value);
      }

      isFetched = true;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return new Pair<>(isFetched, configurationMap);
  }

  void updateConfigurationIfNecessary(Map<String, String> newConfiguration) {

    // When the stored preferences already equal the new map, nothing is written and isUpdated is
    // left as it was.
    if (sharedPreferences.getAll().equals(newConfiguration)) return;

    SharedPreferences.Editor editor = sharedPreferences.edit();
    // Only keys in the response are written; stored keys that the response omits stay in place.
    for (Map.Entry<String, String> configEntry : newConfiguration.entrySet())
      editor.putString(configEntry.getKey(), configEntry.getValue());

    editor.apply();
    isUpdated = true;
    editor.commit();
  }

  String buildUrl() {

    StringBuilder paramStringBuilder = new StringBuilder();
    // Example: parameters {a=1, b=2} give "&a=1&b=2", and the leading "&" becomes "?", so the
    // result is the base URL plus "?a=1&b=2", in HashMap order. With no parameters the base URL is
    // returned unchanged.
    for (Map.Entry<String, String> parameter : parameters.entrySet())
      paramStringBuilder.append("&" + parameter.getKey() + "=" + parameter.getValue());

    if (paramStringBuilder.length() > 0)
      paramStringBuilder.replace(0, 1, "?");

    String url = this.url + paramStringBuilder.toString();
    return url;

  }

  /**
   * Blocks the caller until the whole body is read, which is why fetchAsync hands the work to the
   * executor.
   */
  private String executeRequest(String url) throws IOException {

    // Create request
    Request request = new Request.Builder()
        .url(url)
        .build();

    // Execute HTTP request
    return this.httpClient
        .newCall(request)
        .execute()
        .body().string();
  }

}
