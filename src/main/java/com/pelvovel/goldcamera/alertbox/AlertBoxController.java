/*
 * Turns the stream of alert types from AlertMonitor into displayable AlertBox objects. The
 * constructor loads two string-array resources and wraps the monitor's LiveData with
 * Transformations.map, so each type the monitor posts goes through createAlertBox. createAlertBox
 * fixes a colour, HTML-formatted description and icon name for each type. The exception is the
 * loading case, which draws a random title and description pair from the resources.
 */
package com.pelvovel.goldcamera.alertbox;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.pelvovel.goldcamera.root.R;

import java.util.Random;

public class AlertBoxController {

    public LiveData<AlertBox> alertBox;

    /**
     * Parallel arrays: entry i of titles goes with entry i of descriptions when the loading alert
     * is built.
     */
    public String[] titles;
    public String[] descriptions;
    public Random random;


    public AlertBoxController(Context context, AlertMonitor alertMonitor) {
        titles = context.getResources().getStringArray(R.array.loading_titles);
        descriptions = context.getResources().getStringArray(R.array.loading_descriptions);
        // The mapping runs only while alertBox has an active observer, which cannot happen before
        // this constructor returns, so random being assigned on the next line is in time.
        alertBox = Transformations.map(alertMonitor.getAlertBox(), this::createAlertBox);
        random = new Random();
    }

    /**
     * Returns null for None and for any other type without a case, so observers receive a null
     * AlertBox when no alert should show.
     */
    public final AlertBox createAlertBox(AlertType alertType) {
        switch (alertType) {
            case LocationPermissionDenied: {
                int color = Color.parseColor("#E97924");
                Spanned description = Html.fromHtml("<b>TAP HERE</b> to get custom overlays for your location.");
                return new AlertBox(AlertType.LocationPermissionDenied, "ENABLE LOCATION SERVICES", color, description, "ic_location_permission_denied");
            }
            case NoInternetConnection: {
                int color = Color.parseColor("#8C1841");
                Spanned description = Html.fromHtml("Uh oh! Check back when you're connected to access the list of places nearby.");
                return new AlertBox(AlertType.NoInternetConnection, "NOT CONNECTED", color, description, "ic_no_internet_connection");
            }
            case LocationServiceOff: {
                int color = Color.parseColor("#C6AB2E");
                Spanned description = Html.fromHtml("Oops!  To use this feature your location services need to be turned on.  <b>TAP HERE</b>");
                return new AlertBox(AlertType.LocationServiceOff, "LOCATION SERVICES OFF", color, description, "ic_location_service_off");
            }
            case LocationNotDetermined: {
                int color = Color.parseColor("#475D9F");
                Spanned description = Html.fromHtml("Oh snap! We're still trying to pinpoint your location.  Check back in a little while.");
                return new AlertBox(AlertType.LocationNotDetermined, "CANNOT DETERMINE LOCATION", color, description, "ic_location_not_determined");
            }
            case GeneralNetworkError: {
                int color = Color.parseColor("#073D5B");
                Spanned description = Html.fromHtml("We are having trouble connecting. We will keep trying- please check back shortly.");
                return new AlertBox(AlertType.GeneralNetworkError, "Hmmm...", color, description, "ic_filter_loading");
            }
            case PoorInternetConnection: {
                int color = Color.parseColor("#073D5B");
                Spanned description = Html.fromHtml("We're refining results for you.");
                return new AlertBox(AlertType.PoorInternetConnection, "JUST A SECOND", color, description, "ic_poor_internet_connection");
            }
            case FilterLoading: {
                // The index is bounded by the shorter array so both lookups stay in range; for
                // example 5 titles and 3 descriptions give an index from 0 to 2. Random.nextInt
                // throws if the bound is 0, so both arrays must be non-empty.
                int minSize = titles.length > descriptions.length ? descriptions.length : titles.length;
                int textIndex = random.nextInt(minSize);
                String title = titles[textIndex];

                int color = Color.parseColor("#073D5B");
                // Resource descriptions may carry HTML markup, which fromHtml turns into styled
                // spans.
                Spanned description = Html.fromHtml(descriptions[textIndex]);
                return new AlertBox(AlertType.FilterLoading, title, color, description, "ic_filter_loading");
            }
            case NoExifLocation: {
                int color = Color.parseColor("#475D9F");
                Spanned description = Html.fromHtml("We can't determine where this photo was taken. For more filters turn off \"Use Photo Information\".");
                return new AlertBox(AlertType.NoExifLocation, "Uh-Oh", color, description, "ic_location_not_determined");
            }
            default:
                return null;
        }
    }

    public LiveData<AlertBox> getAlertBox() {
        return alertBox;
    }
}
