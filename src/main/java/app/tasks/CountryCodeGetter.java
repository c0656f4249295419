package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;

import d.net.Networks;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Looks up the user's country and stores its code in the app settings.
 * 
 */
public class CountryCodeGetter extends AsyncTask<Void, Void, RadioWebService.Country> {

  private static final String ID = "3318347b-d804ec17-80fa9ffd-141a2205.CountryCodeGetter";

  private static final String API__URL = "https://service.example/apis/1/country-code";

  private final Context context;

  public CountryCodeGetter(Context context){
    super();
    // Holds the application context so the task does not keep an activity alive after it finishes.
    this.context = context.getApplicationContext();
  }

  @Override
  protected RadioWebService.Country doInBackground(Void... p) {

    String webCountryCode = AppSettings.getWebServiceCountryCode(context);
    // Returning null here makes onPostExecute skip both the settings write and the channel updater
    // launch.
    if (!TextUtils.isEmpty(webCountryCode)) return null; // Abort if we already have it.

    String countryCode = null;

    // Try to use TelephonyManager#getNetworkCountryIso()
    try {
      TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      countryCode = telephonyManager.getNetworkCountryIso();
      Log.i("RUY::ui8#46-4.5.3", ID + ": TelephonyManager#getNetworkCountryIso() >> " + countryCode);
    } catch (Throwable e) {
      Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
    }

    // Fallback: use api service if the code wasn't found above.
    if (TextUtils.isEmpty(countryCode)) {
      // Without a network there is no fallback, so nothing is stored and a later run can try
      // again.
      if (!Networks.isNetworkAvailable(context)) return null;
      try {
        HttpURLConnection connection = Networks.openHttpConnection(RadioWebService.toLocalUrl(API__URL));
        connection.connect();
        try {
          int responseCode = connection.getResponseCode();
          if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = connection.getInputStream();
            byte[] bytes = new byte[10];
            int readCount;
            StringBuilder builder = new StringBuilder();
            // Reads in chunks of up to 10 bytes and stops once at least 10 characters are
            // collected, so the body is kept short; the text can run to 19 characters before
            // trimming.
            while ((readCount = inputStream.read(bytes)) >= 0 && builder.length() < 10) {
              if (readCount > 0) builder.append(new String(bytes, 0, readCount));
            }
            countryCode = builder.toString().trim();
          } else {
            return null;
          }
        } finally {
          connection.disconnect();
        }
      } catch (Throwable e) {
        Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        // As without a network: nothing is stored, so a later run can try again.
        return null;
      }
    }

    // Find country with given country code
    RadioWebService.Country country = RadioWebService.findCountry(countryCode);
    // An unknown or empty code falls back to the first entry, so once this point is reached a
    // country is always returned.
    if (country == null) country = RadioWebService.COUNTRIES.get(0); // return first country

    return country;
  }

  @Override
  protected void onPostExecute(RadioWebService.Country country) {
    super.onPostExecute(country);
    if (country != null) {
      Log.i("RUY::ui8#46-4.5.3", ID + ": country code: " + country.code);
      AppSettings.setWebServiceCountryCode(context, country.code);
      // Launch radio channel updater service
      RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context).start();
    }
  }

}
