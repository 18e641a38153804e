/*
 * Small display helpers: a quality label from the uhd value, a localised period name, and a check
 * that Google Play services are present and usable.
 */
package xyz.fenveza.relaxation.Utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import xyz.fenveza.relaxation.R;

public class Util {

    public static String getSubsType(int uhd) {
        // Any positive value counts as UHD. Zero or a negative value gives HD.
        return uhd > 0 ? "UHD" : "HD";
    }

    /**
     * The licence period is "month" or "year", as in the product ids month_hd or year_uhd.
     */
    public static String getSubsPeriodName(Context context, String period) {
        if ("month".equals(period)) return context.getString(R.string.period_month);
        if ("year".equals(period)) return context.getString(R.string.period_year);
        // Any other period, including null, gives an empty label.
        return "";
    }

    public static boolean checkPlayServices(Activity activity) {
        // Any result other than SUCCESS counts as unavailable, including an install that needs an
        // update.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }
}
