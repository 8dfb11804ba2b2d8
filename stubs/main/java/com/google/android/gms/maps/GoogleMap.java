// Plain stand-in for Google Maps (its renderer needs Google Play services, which the host has not), so that MapFragment runs.
// It keeps the camera and the markers; a marker is shown in the MapView as a row: a TextView with its icon
// and title, with the snippet under the title. A click on that view is a click on the marker's info window.
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    // Moves the camera at once, then tells the idle listener as a finished move does
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView view = new TextView(mapView.getContext());
        final Marker marker = new Marker(view);
        view.setText(options.getSnippet() == null ? options.getTitle() : options.getTitle() + "\n" + options.getSnippet());
        view.setGravity(Gravity.CENTER_VERTICAL);
        // One row a marker, so that every title can be read
        view.setTranslationY(mapView.getChildCount() * 110);
        if (options.getIcon() != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mapView.getResources(), options.getIcon().bitmap), null, null, null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public static final class UiSettings {
        private boolean myLocationButtonEnabled;

        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButtonEnabled = enabled;
        }
    }
}
