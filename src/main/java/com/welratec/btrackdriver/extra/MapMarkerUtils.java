/*
 * Builds map marker bitmaps with IconGenerator, either a plain pin or a pin with a number from the
 * lay_marker layout, and loads a profile picture into an ImageView. The picture URL is built from
 * the base URL in preferences plus the image id, and all caching is turned off. A letter icon made
 * from the first character of the name serves as the placeholder, the error image, or the whole
 * result when imageId is "0".
 */
package com.welratec.btrackdriver.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.schoolbusdriver.R;

public class MapMarkerUtils {

    public static Bitmap createMarkerIcon(Context context, int pinDrawable) {
        com.google.maps.android.ui.IconGenerator iconFactory = new com.google.maps.android.ui.IconGenerator(context);
        // The pin drawable becomes the background and no content view is set, so the icon is just
        // the pin.
        iconFactory.setBackground(android.support.v4.content.res.ResourcesCompat.getDrawable(context.getResources(),
                pinDrawable, null));
        return iconFactory.makeIcon();
    }

    public static Bitmap createIndexedMarker(Context context, int pinDrawable, int index) {
        com.google.maps.android.ui.IconGenerator iconFactory = new com.google.maps.android.ui.IconGenerator(context);
        View view = LayoutInflater.from(context).inflate(R.layout.lay_marker, null);

        ImageView iv_marker_icon = (ImageView) view.findViewById(R.id.iv_marker_icon);
        TextView tv_marker_index = (TextView) view.findViewById(R.id.tv_marker_index);

        iv_marker_icon.setImageResource(pinDrawable);
        tv_marker_index.setText(String.valueOf(index));

        iconFactory.setContentView(view);
        // The background is cleared so only the inflated layout, pin plus number, is drawn.
        iconFactory.setBackground(null);
        return iconFactory.makeIcon();
    }

    public static void loadProfileImage(Context context, ImageView imageView, String name, String imageId) {
        // imageId must be a numeric string, or parseInt throws NumberFormatException; "0" means
        // there is no picture.
        if (Integer.parseInt(imageId) != 0) {
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            String baseUrl = appPreferences.getString(PreferenceKeys.PREF_BASE_URL);
            // A base URL that does not end in "/" gets one, so a base ending in "app" yields
            // app/jsp/showimage.jsp?imageId=… and never appjsp.
            String temp = "" + baseUrl.charAt(baseUrl.length() - 1);
            if (!temp.equalsIgnoreCase("/")) {
                baseUrl += "/";
            }
            String imageUrl = baseUrl + "jsp/showimage.jsp?imageId=" + imageId;
            // NO_CACHE and NO_STORE on both the memory and network policies force a fresh fetch
            // each time and keep no copy, so a replaced picture shows at once.
            Picasso.get().load(imageUrl).fit().placeholder(DeviceUtils
                    .buildTextIcon("" + name.charAt(0), context, R.color.colorPrimary)).centerCrop()
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).error(DeviceUtils
                    .buildTextIcon("" + name.charAt(0), context, R.color.colorPrimary)).into(imageView, new com.squareup.picasso.Callback() {
                // Both callbacks are empty; the placeholder and error drawables already cover what
                // the user sees.
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {

                }

            });
        } else {
            // name must have at least one character, since charAt(0) is read in every branch.
            imageView.setImageDrawable(DeviceUtils.buildTextIcon("" + name.charAt(0), context, R.color.colorPrimary));
        }
    }
}
