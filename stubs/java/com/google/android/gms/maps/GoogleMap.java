// Stand-in for Google Play services maps: a map that keeps its markers, polylines and circles, moves its camera and calls its listeners (nothing is drawn).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.internal.CircleDelegateStub;
import com.google.android.gms.maps.model.internal.IPolylineDelegate;
import com.google.android.gms.maps.model.internal.LocalCircle;
import com.google.android.gms.maps.model.internal.LocalMarker;
import com.google.android.gms.maps.model.internal.LocalPolyline;
import com.google.android.gms.maps.model.internal.MarkerDelegateStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the click is handled; otherwise the map centres on the marker and shows its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<LocalMarker> markers = new ArrayList<>();
    private final List<LocalPolyline> polylines = new ArrayList<>();
    private final List<LocalCircle> circles = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private View view;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private CancelableCallback animation;
    private float lastX, lastY;
    private boolean dragging;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(MarkerDelegateStub.asInterface(new LocalMarker(options, markers).asBinder()));
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return new Polyline(IPolylineDelegate.Stub.asInterface(new LocalPolyline(options, polylines).asBinder()));
    }

    public final Circle addCircle(CircleOptions options) {
        LocalCircle circle = new LocalCircle(options);
        circles.add(circle);
        return new Circle(CircleDelegateStub.asInterface(circle.asBinder()));
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        move(update.applyTo(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** The camera is at its new position at once; the callback finishes on the main looper unless another move comes first. */
    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update.applyTo(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    // Test hooks: what the map holds, and the user's clicks and drags.

    public final List<LocalMarker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public final List<LocalPolyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public final List<LocalCircle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    /** A tap on the map where there is neither a marker nor a clickable polyline. */
    public final void clickMap(LatLng point) {
        for (LocalMarker m : markers) {
            m.infoWindowShown = false;
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    public final void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            move(CameraPosition.fromLatLngZoom(marker.getPosition(), camera.zoom),
                    OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
            marker.showInfoWindow();
        }
    }

    public final void clickPolyline(Polyline polyline) {
        if (polylineClickListener != null) {
            polylineClickListener.onPolylineClick(polyline);
        }
    }

    /** The user drags the map until the camera looks at the target. */
    public final void dragCamera(LatLng target) {
        move(CameraPosition.fromLatLngZoom(target, camera.zoom), OnCameraMoveStartedListener.REASON_GESTURE, null);
    }

    // The map fragments' side.

    View createView(Context context) {
        MapsInitializer.initialize(context);
        view = new View(context);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touch(v, event);
            }
        });
        for (OnMapReadyCallback callback : waiting) {
            whenReady(callback);
        }
        waiting.clear();
        return view;
    }

    void whenReady(final OnMapReadyCallback callback) {
        if (view == null) {
            waiting.add(callback);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
            }
        });
    }

    /** reason 0 continues a move already started. */
    private void move(CameraPosition to, int reason, final CancelableCallback callback) {
        CancelableCallback interrupted = animation;
        animation = callback;
        if (interrupted != null) {
            interrupted.onCancel();
        }
        if (reason != 0 && cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        camera = to;
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (animation == callback) {
                        animation = null;
                        callback.onFinish();
                    }
                }
            });
        }
    }

    private boolean touch(View v, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Only one-finger drags and taps are handled here, so the zoom never changes through
        // touch. A real map also zooms on pinch and double tap, and keeps moving after a fling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - lastX, y - lastY) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                    return true;
                }
                LatLng target = fromScreen(v, v.getWidth() / 2f - (x - lastX), v.getHeight() / 2f - (y - lastY));
                move(CameraPosition.fromLatLngZoom(target, camera.zoom), dragging ? 0 : OnCameraMoveStartedListener.REASON_GESTURE, null);
                dragging = true;
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    tap(v, x, y);
                }
                return true;
            default:
                return false;
        }
    }

    /** The topmost marker within 24dp of the tap, else the topmost clickable polyline within 12dp, else the map. */
    private void tap(View v, float x, float y) {
        float dp = v.getResources().getDisplayMetrics().density;
        for (int n = markers.size() - 1; n >= 0; n--) {
            LocalMarker m = markers.get(n);
            float[] p = toScreen(v, m.position);
            // A hit here is any tap within a circle around the marker's position. A real map tests
            // the drawn icon's bounds instead.
            if (m.visible && Math.hypot(p[0] - x, p[1] - y) <= 24 * dp) {
                clickMarker(new Marker(m));
                return;
            }
        }
        LocalPolyline hit = null;
        for (LocalPolyline line : polylines) {
            for (int n = 1; line.clickable && n < line.points.size(); n++) {
                float[] a = toScreen(v, line.points.get(n - 1)), b = toScreen(v, line.points.get(n));
                if (distanceToSegment(x, y, a, b) <= 12 * dp && (hit == null || line.zIndex >= hit.zIndex)) {
                    hit = line;
                }
            }
        }
        if (hit != null) {
            clickPolyline(new Polyline(hit));
        } else {
            clickMap(fromScreen(v, x, y));
        }
    }

    private static double distanceToSegment(float x, float y, float[] a, float[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len));
        return Math.hypot(x - (a[0] + t * dx), y - (a[1] + t * dy));
    }

    // Web Mercator: the world is 256dp * 2^zoom square, the camera target at the view's centre.

    private double worldSize(View v) {
        return 256 * v.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private double[] toWorld(View v, LatLng p) {
        double size = worldSize(v), sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return new double[] {(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private float[] toScreen(View v, LatLng p) {
        double[] c = toWorld(v, camera.target), q = toWorld(v, p);
        return new float[] {(float) (q[0] - c[0] + v.getWidth() / 2.0), (float) (q[1] - c[1] + v.getHeight() / 2.0)};
    }

    private LatLng fromScreen(View v, float x, float y) {
        double size = worldSize(v);
        double[] c = toWorld(v, camera.target);
        double wx = c[0] + x - v.getWidth() / 2.0, wy = c[1] + y - v.getHeight() / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size)))), wx / size * 360 - 180);
    }
}
