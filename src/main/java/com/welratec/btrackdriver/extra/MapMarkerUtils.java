package com.welratec.btrackdriver.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.p;
import com.squareup.picasso.q;
import com.squareup.picasso.t;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.schoolbusdriver.R;

public class MapMarkerUtils {

    public static Bitmap createMarkerIcon(Context context, int pinDrawable) {
        com.google.maps.android.ui.b_2 iconFactory = new com.google.maps.android.ui.b_2(context);
        iconFactory.a(android.support.v4.a.a.b_2.a(context.getResources(),
                pinDrawable, null));
        return iconFactory.a();
    }

    public static Bitmap createIndexedMarker(Context context, int pinDrawable, int index) {
        com.google.maps.android.ui.b_2 iconFactory = new com.google.maps.android.ui.b_2(context);
        // The view is inflated with a null parent. It is handed to the icon factory and never
        // added to a layout.
        View view = LayoutInflater.from(context).inflate(R.layout.lay_marker, null);

        ImageView iv_marker_icon = (ImageView) view.findViewById(R.id.iv_marker_icon);
        TextView tv_marker_index = (TextView) view.findViewById(R.id.tv_marker_index);

        iv_marker_icon.setImageResource(pinDrawable);
        tv_marker_index.setText(String.valueOf(index));

        iconFactory.a(view);
        iconFactory.a((Drawable) null);
        return iconFactory.a();
    }

    public static void loadProfileImage(Context context, ImageView imageView, String name, String imageId) {
        // imageId must parse as an integer, otherwise NumberFormatException is thrown. "0" means
        // no photo, and the first letter of name is drawn instead, so name must be non-empty.
        if (Integer.parseInt(imageId) != 0) {
            String id = imageId;
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            String baseUrl = appPreferences.getString(PreferenceKeys.PREF_BASE_URL);
            // A trailing slash is added only when missing, so both "base" and "base/" give
            // "base/jsp/showimage.jsp?imageId=12". baseUrl must be non-empty.
            String temp = "" + baseUrl.charAt(baseUrl.length() - 1);
            if (!temp.equalsIgnoreCase("/")) {
                baseUrl += "/";
            }
            String imageUrl = baseUrl + "jsp/showimage.jsp?imageId=" + id;
            // NO_CACHE and NO_STORE are set for both memory and network, so a changed photo is
            // always fetched afresh and never kept in a cache.
            t.b().a(imageUrl).a().a(DeviceUtils
                    .buildTextIcon("" + name.charAt(0), context, R.color.colorPrimary)).d()
                    .a(q.NO_CACHE, q.NO_STORE)
                    .a(p.NO_CACHE, p.NO_STORE).b(DeviceUtils
                    .buildTextIcon("" + name.charAt(0), context, R.color.colorPrimary)).a(imageView, new com.squareup.picasso.e() {
                @Override
                public void a() {

                }

                @Override
                public void a(Exception e) {

                }

            });
        } else {
            imageView.setImageDrawable(DeviceUtils.buildTextIcon("" + name.charAt(0), context, R.color.colorPrimary));
        }
    }
}
