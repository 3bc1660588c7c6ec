package com.solravex.activities;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.solravex.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class RouteEditorProbeTest extends AppTestCase {
    @Test
    public void probe() {
        home();
        Intent i = new Intent().putExtra("ExtraDriverId", "bus1").putExtra("ExtraRouteName", "Route 1").putExtra("ExtraRouteType", 0);
        RouteViewerActivity a = Robolectric.buildActivity(RouteViewerActivity.class, i).setup().get();
        await("map", () -> ReflectionHelpers.getField(a, "map") != null);
        GoogleMap map = ReflectionHelpers.getField(a, "map");
        await("route", () -> map.getMarkers().size() > 0);
        System.out.println("MARKERS " + map.getMarkers().size() + " lines " + map.getPolylines().size());
    }
}
