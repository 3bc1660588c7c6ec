/*
 * Holds one editable route as an ordered list of JSON points; a "type" field marks stops (1 start,
 * 5 end, 2, 3 or 4 intermediate), while type 0 or no type marks plain path points. Markers map to
 * positions in that list through indexByMarker and to stop data through markerData. rebuildStops
 * derives the stops list, a copy of each stop with its position and the plain points after it, and
 * neighbour lookups, id checks and export read that list, so they see points as of the last
 * rebuild. Edits splice in fetched path points, retype entries and forward alert changes to the
 * RouteTracker.
 */
package com.solravex.route;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solravex.adminconsole.RouteTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteEditor {
    /**
     * Marker to stop data; replaced as a whole by setMarkerData and read by getMarkerData,
     * hasMarker and unsyncStop.
     */
    HashMap<Marker, JSONObject> markerData;
    /**
     * Positions into points; set from outside and not adjusted by the edit methods here, so they
     * index points as ordered when they were set.
     */
    HashMap<Marker, Integer> indexByMarker = new HashMap<>();
    /**
     * 0 gives "p" stop ids and intermediate type 3; any other value gives "d" ids and type 4.
     */
    private int direction;
    private List<JSONObject> points = new ArrayList<>();
    /**
     * Each entry holds "index" (position in points), "stop" (a copy of that point) and, when
     * another stop follows, "ptns" (the plain points up to that stop); empty until rebuildStops
     * runs.
     */
    private List<JSONObject> stops = new ArrayList<>();
    RouteTracker syncer;

    public void setMarkerData(HashMap<Marker, JSONObject> markers) {
        this.markerData = markers;
    }

    public List<JSONObject> getPoints() {
        return points;
    }

    public void setPoints(List<JSONObject> points) {
        // The old list is emptied in place before being replaced, so any other holder of it sees
        // it empty.
        if(this.points != null)
            this.points.clear();
        this.points = points;
    }

    public void setIndexByMarker(HashMap<Marker, Integer> indexByMarker) {
        this.indexByMarker = indexByMarker;
    }

    public JSONObject getLastPoint() {
        if (points != null) {
            int size = points.size();
            if (size > 0) {
                // Null when points is null or empty.
                return points.get(size - 1);
            }
        }
        return null;
    }

    public RouteEditor(int direction) {
        this.direction = direction;
        syncer = new RouteTracker();
        markerData = new HashMap<>();
    }

    public JSONObject getMarkerData(Marker marker) {
        return markerData.get(marker);
    }

    public JSONObject getPointFor(Marker marker) {
        Integer index = indexByMarker.get(marker);
        if (index == null) {
            return null;
        }
        // The stored position is used as is, so it must still lie within points.
        return points.get(index);
    }

    /**
     * Replaces points with the array's objects in order; a non-object element ends the loop,
     * keeping the elements read so far.
     */
    public void loadPoints(JSONArray stops) {
        points = new ArrayList<>();
        try {
            for(int i = 0; i < stops.length(); i ++) {
                JSONObject point = stops.getJSONObject(i);
                points.add(point);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isPointsEmpty() {
        return points == null || points.size() == 0;
    }

    /**
     * Returns 0 for position 0, 2 for the last position, 1 for any other indexed marker and -1 for
     * an unknown one; with a single point, position 0 is tested first and gives 0.
     */
    public int getStopType(Marker marker) {
        Integer pi = indexByMarker.get(marker);
        if(pi != null) {
            int index = pi;
            if (index == 0) return 0;
            else if(index == (points.size() - 1)) return 2;
            return 1;
        }
        return -1;
    }

    public void moveAlert(String stopId, String alertId, LatLng position) {
        syncer.updatePoint(stopId, alertId, position);
    }

    public void setAlerts(JSONObject alerts) {
        syncer.setPoints(alerts);
    }

    public List<JSONObject> getSyncedPoints() {
        return syncer.collectPoints();
    }

    public void clearSyncer() {
        syncer.clear();
    }

    /**
     * mode is passed straight to the tracker's moveForward; addPoint passes 0.
     */
    public void placeStartAlert(List<JSONObject> stops, int mode) {
        syncer.moveForward(stops, mode);
    }

    public void clearPoints() {
        points.clear();
    }

    public boolean isIndexed(Marker marker) {
        return indexByMarker.containsKey(marker);
    }

    /**
     * Only markers present in markerData are forwarded; the tracker receives the stop object
     * itself.
     */
    public void unsyncStop(Marker marker) {
        if(markerData.containsKey(marker)) {
            JSONObject stop = markerData.get(marker);
            syncer.removePoint(stop);
        }
    }

    public boolean hasMarker(Marker marker) {
        return markerData.containsKey(marker);
    }

    public void loadAlerts(JSONArray alerts) {
        syncer.load(alerts);
    }

    public boolean isRouteEmpty() {
        return points == null || points.size() == 0;
    }

    /**
     * Counts stops from the last rebuild and appends "_1" until the id is unused; with direction 0
     * and three stops this gives "p3", or "p3_1" if "p3" exists, then "p3_1_1".
     */
    public String generateStopId() {
        String prefix = "p";
        if(direction != 0) prefix = "d";
        String id = prefix + stops.size();
        while(hasStopId(id)) {
            id += "_1";
        }
        return id;
    }

    /**
     * Entries whose stop lacks an id are skipped after the trace is printed.
     */
    public boolean hasStopId(String id) {
        for(int i = 0; i < stops.size(); i ++) {
            JSONObject stopData = stops.get(i);
            try {
                JSONObject stop = stopData.getJSONObject("stop");
                if(stop.getString("id").compareTo(id) == 0)
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Matches the marker's position against each entry's recorded index and returns the preceding
     * entry's stop copy; null for the first stop, for a position that holds no recorded stop, or
     * for an unindexed marker.
     */
    public JSONObject getPreviousStop(Marker marker) {
        Integer index = indexByMarker.get(marker);
        if(index == null) return null;
        for(int i = 0; i < stops.size(); i ++) {
            JSONObject stopData = stops.get(i);
            try {
                int pointIndex = stopData.getInt("index");
                if(pointIndex == index && i > 0)
                    return stops.get(i - 1).getJSONObject("stop");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONObject getNextStop(Marker marker) {
        Integer index = indexByMarker.get(marker);
        if(index == null) return null;
        for(int i = 0; i < stops.size(); i ++) {
            JSONObject stopData = stops.get(i);
            try {
                int pointIndex = stopData.getInt("index");
                if(pointIndex == index && i < (stops.size() - 1))
                    return stops.get(i + 1).getJSONObject("stop");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Keeps scanning after a match, so the last matching entry wins; -1 when none matches.
     */
    private int findStopPosition(int index) {
        int stopIndex = -1;
        for(int i = 0; i < stops.size(); i ++) {
            JSONObject stopData = stops.get(i);
            try {
                if (stopData.getInt("index") == index) stopIndex = i;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stopIndex;
    }

    /**
     * The result is a position in points, read from the following entry of stops; -1 when no entry
     * records index.
     */
    private int findNextIndex(int index) {
        for(int i = 0; i < stops.size(); i ++) {
            JSONObject stopData = stops.get(i);
            try {
                if(stopData.getInt("index") == index)
                    return stops.get(i + 1).getInt("index");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Mirror of findNextIndex, reading the preceding entry instead.
     */
    private int findPreviousIndex(int index) {
        for(int i = 0; i < stops.size(); i ++) {
            JSONObject stopData = stops.get(i);
            try {
                if(stopData.getInt("index") == index)
                    return stops.get(i - 1).getInt("index");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Null when no stop has this id.
     */
    public String getStopTag(String id) {
        for(int i = 0; i < stops.size(); i ++) {
            JSONObject stopData = stops.get(i);
            try {
                JSONObject stop = stopData.getJSONObject("stop");
                if(stop.getString("id").compareTo(id) == 0)
                    return stop.getString("tag");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void syncRoute(JSONArray tail, JSONObject head) {
        syncer.moveBackward(tail, head);
    }

    /**
     * The tracker re-places alerts over the whole list from the start, with mode 0.
     */
    public void addPoint(JSONObject point) {
        points.add(point);
        syncer.moveForward(points, 0);
    }

    public void appendStop(List<JSONObject> tail, JSONObject head) {
        // Only tail's interior is added; for a five-entry tail that is entries 1 to 3, and head
        // then follows as the new last point.
        points.addAll(tail.subList(1, tail.size() - 1));
        points.add(head);
        // Retyping makes head the end (5) and turns the former end into 3 or 4 by direction.
        updateStopTypes();
        syncer.moveBackwardFrom(points, points.size() - 1);
    }

    public void moveStopWithPath(Marker targetMarker, LatLng newPosition, List<List<JSONObject>> path) {
        // The marker must be indexed; the Integer is unboxed without a null check.
        int index = indexByMarker.get(targetMarker);
        // Position in stops as last rebuilt; -1, when the point holds no recorded stop, leaves
        // everything unchanged.
        int stopIndex = findStopPosition(index);
        // start point
        if (stopIndex != -1) {
            // Start stop: its point moves, path.get(0)'s interior fills the gap, and everything
            // from the next stop on is kept.
            if(stopIndex == 0) {
                JSONObject stop = points.get(0);
                List<JSONObject> newPoints = new ArrayList<>();
                try {
                    stop.put("lat", newPosition.latitude);
                    stop.put("lng", newPosition.longitude);
                    newPoints.add(stop);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                List<JSONObject> routePoints = path.get(0);
                newPoints.addAll(routePoints.subList(1, routePoints.size() - 1));
                int nextIndex = findNextIndex(0);
                // Looks up the stop recorded at position 0, the start, to find where the kept tail
                // begins.
                newPoints.addAll(points.subList(nextIndex, points.size()));
                // newPoints already holds the needed objects, so emptying the old list loses
                // nothing.
                points.clear();
                points = newPoints;
                try {
                    String id = stop.getString("id");
                    // The stop's old alerts are dropped before the tracker re-places alerts along
                    // the new points.
                    syncer.removeStopAlerts(id);
                    syncer.moveForward(points, direction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(stopIndex == stops.size() - 1) {
                // End stop: keeps everything up to and including the previous stop, then
                // path.get(0)'s interior, then the moved end point.
                List<JSONObject> newPoints = new ArrayList<>();
                int previousIndex = findPreviousIndex(index);
                newPoints.addAll(points.subList(0, previousIndex + 1));

                List<JSONObject> routePoints = path.get(0);
                newPoints.addAll(routePoints.subList(1, routePoints.size() - 1));
                JSONObject stop = points.get(points.size() - 1);
                try {
                    stop.put("lat", newPosition.latitude);
                    stop.put("lng", newPosition.longitude);
                    newPoints.add(stop);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                points.clear();
                points = newPoints;
                try {
                    String id = stop.getString("id");
                    syncer.removeStopAlerts(id);
                    syncer.moveBackwardFrom(points, points.size() - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Intermediate stop: path.get(0) links the previous stop to it and path.get(1)
                // links it to the next stop, so both must be present.
                List<JSONObject> newPoints = new ArrayList<>();
                int previousIndex = findPreviousIndex(index);
                newPoints.addAll(points.subList(0, previousIndex + 1));

                List<JSONObject> routePoints = path.get(0);
                newPoints.addAll(routePoints.subList(1, routePoints.size() - 1));
                JSONObject stop = points.get(index);
                try {
                    stop.put("lat", newPosition.latitude);
                    stop.put("lng", newPosition.longitude);
                    newPoints.add(stop);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Position of the moved stop in the new list; alerts are re-placed backwards from
                // here.
                int affectedIndex = newPoints.size() - 1;
                List<JSONObject> routePoints2 = path.get(1);
                newPoints.addAll(routePoints2.subList(1, routePoints2.size() - 1));

                int nextIndex = findNextIndex(index);
                newPoints.addAll(points.subList(nextIndex, points.size()));

                points.clear();
                points = newPoints;
                try {
                    String id = stop.getString("id");
                    syncer.removeStopAlerts(id);
                    syncer.moveBackwardFrom(points, affectedIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public JSONArray buildStopsJson() {
        rebuildStops();
        JSONArray jsonArray = new JSONArray();
        // Walks stops in reverse, so the array starts with the end stop; for stops start, A, end
        // the output is end, A, start.
        for(int i = stops.size() - 1; i >= 0; i --) {
            JSONObject stop = stops.get(i);
            try {
                JSONObject stopData = stop.getJSONObject("stop");
                // Copying through toString keeps the removals off the entry in stops; ptns lives
                // on the wrapper, not inside "stop", so it is not exported.
                JSONObject newData = new JSONObject(stopData.toString());
                newData.remove("id");
                newData.remove("type");
                jsonArray.put(newData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Sets position 0 to type 1 and the last to 5; interior entries typed other than 0 or 2 become
     * 3 or 4 by direction, while untyped, 0 and 2 entries stay. With direction 1, a former end now
     * at position 3 of 6 becomes 4.
     */
    private void updateStopTypes() {
        // update stop types
        int length = points.size();
        for(int i = 0; i < length; i ++) {
            JSONObject stop = points.get(i);
            try {
                if(i == 0) {
                    stop.put("type", 1);
                } else if(i == length - 1) {
                    stop.put("type", 5);
                } else if(stop.has("type")) {
                    int type = stop.getInt("type");
                    if (type != 0 && type != 2) {
                        stop.put("type", (direction == 0)? 3 : 4);
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * One pass over points collects plain points in ptns and attaches them to the most recent stop
     * when the next stop appears.
     */
    public void rebuildStops() {
        List<JSONObject> ptns = new ArrayList<>();
        stops = new ArrayList<>();
        for(int i = 0; i < points.size(); i ++) {
            JSONObject stop = points.get(i);
            if(!stop.has("type")) {
                ptns.add(stop);
                continue;
            }
            try {
                int type = stop.getInt("type");
                switch (type) {
                    case 0: {
                        // point
                        ptns.add(stop);
                        break;
                    }
                    case 2:
                    case 3:
                    case 4: {
                        // intermediate stop
                        JSONObject _stop = new JSONObject();
                        _stop.put("index", i);
                        // The copy keeps later edits to points out of stops until the next
                        // rebuild.
                        _stop.put("stop", new JSONObject(stop.toString()));
                        // An earlier stop must already be in stops; for points start, p, q, A this
                        // puts [p, q] on the start entry.
                        stops.get(stops.size() - 1).put("ptns", new JSONArray(ptns));
                        stops.add(_stop);
                        ptns = new ArrayList<>();
                        break;
                    }
                    // Resetting ptns discards plain points that came before the start.
                    case 1: {
                        // start stop
                        ptns = new ArrayList<>();
                        JSONObject _stop = new JSONObject();
                        _stop.put("index", i);
                        _stop.put("stop", new JSONObject(stop.toString()));
                        stops.add(_stop);
                        break;
                    }
                    // ptns is not reset here, so plain points after the end are never attached.
                    case 5: {
                        // end stop
                        JSONObject _stop = new JSONObject();
                        _stop.put("index", i);
                        _stop.put("stop", new JSONObject(stop.toString()));
                        stops.get(stops.size() - 1).put("ptns", new JSONArray(ptns));
                        stops.add(_stop);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addAlert(Marker targetMarker, LatLng newPosition) {
        JSONObject data = getPointFor(targetMarker);
        if (data != null) {
            String tag = null;
            try {
                // A point without a tag or id throws here, and no alert is added.
                tag = data.getString("tag");
                String id = data.getString("id");
                syncer.addPoint(newPosition, tag, id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The syncer's alerts for this stop are removed before any check, even when points ends up
     * unchanged. Removing the start also drops the untyped and type 0 entries after it, up to the
     * next stop, which retyping then makes the start. Removing the end does the same walking
     * backwards and never removes position 0. An intermediate stop needs path, whose end entries
     * (the neighbours) are dropped. The neighbours are looked up in stops as last rebuilt.
     */
    public void removeStop(Marker targetMarker, List<JSONObject> path) {
        String oldId = getStopId(targetMarker);
        if(oldId != null) {
            syncer.removeStopAlerts(oldId);
        }
        if (indexByMarker.containsKey(targetMarker)) {
            int index = indexByMarker.get(targetMarker);
            int length = points.size();
            if(index == 0) {
                points.remove(index);
                // Each pass inspects the new first entry; the loop bound only caps the removals at
                // length - 1.
                for (int i = 1; i < length; i ++) {
                    JSONObject stop = points.get(0);
                    if (stop.has("type")) {
                        try {
                            int type = stop.getInt("type");
                            if(type != 0) break;
                            points.remove(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        points.remove(0);
                    }
                }
                updateStopTypes();
                return;
            } else if(index == length - 1) {
                points.remove(index);
                // Starting at length - 2, the new last position, keeps removals from shifting
                // entries not yet visited.
                for (int i = length - 2; i > 0; i --) {
                    JSONObject stop = points.get(i);
                    if (stop.has("type")) {
                        try {
                            int type = stop.getInt("type");
                            if(type != 0) break;
                            points.remove(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        points.remove(i);
                    }
                }
                updateStopTypes();
                return;
            }
            // a path is needed to reconnect the neighbouring stops
            if(path == null || path.size() <= 0) {
                return;
            }

            // No retyping or tracker update happens on this path, unlike the start and end cases.
            List<JSONObject> newPoints = new ArrayList<>();
            int previousIndex = findPreviousIndex(index);
            // -1 when stops holds no entry at this position, which leaves points unchanged.
            if(previousIndex == -1) return;
            for (int i = 0; i <= previousIndex; i ++) {
                newPoints.add(points.get(i));
            }

            for(int i = 1; i < path.size() - 1; i ++) {
                newPoints.add(path.get(i));
            }
            int nextIndex = findNextIndex(index);
            if(nextIndex == -1) return;
            for (int i = nextIndex; i < points.size(); i ++) {
                newPoints.add(points.get(i));
            }
            points = newPoints;
        }
    }

    /**
     * Inserts stop after the marker's point and before the following stop: leftPath's interior
     * goes before it and rightPath's after it, with the endpoints of each dropped. Nothing happens
     * for the last point or an unindexed marker.
     */
    public void insertStop(Marker targetMarker, List<List<JSONObject>> paths, JSONObject stop) {
        Integer _index = indexByMarker.get(targetMarker);
        if(_index != null) {
            int index = _index;
            if (index != (points.size() - 1)) {
                List<JSONObject> newPoints = new ArrayList<>();
                List<JSONObject> leftPath = paths.get(0);
                List<JSONObject> rightPath = paths.get(1);
                newPoints.addAll(points.subList(0, index + 1));
                newPoints.addAll(leftPath.subList(1, leftPath.size() - 1));
                newPoints.add(stop);
                // Position of the new stop, from which the tracker re-places alerts backwards.
                int stopIndex = newPoints.size() - 1;
                newPoints.addAll(rightPath.subList(1, rightPath.size() - 1));
                // Relies on stops, as last rebuilt, holding an entry at the marker's position.
                int nextIndex = findNextIndex(index);
                newPoints.addAll(points.subList(nextIndex, points.size()));
                points.clear();
                points = newPoints;
                // An inserted stop typed other than 0 or 2 becomes 3 or 4 here; an untyped one
                // stays untyped.
                updateStopTypes();
                syncer.moveBackwardFrom(points, stopIndex);
            }
        }
    }

    /**
     * Null for an unindexed marker or a point without an id.
     */
    public String getStopId(Marker targetMarker) {
        JSONObject stop = getPointFor(targetMarker);
        if (stop != null) {
            try {
                return stop.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * tag and id must be non-null; if either is empty, both are stripped and the point becomes
     * type 2, which retyping keeps.
     */
    public void renameStop(Marker targetMarker, String tag, String id) {
        Integer pi = indexByMarker.get(targetMarker);
        if(pi != null) {
            int index = pi;
            JSONObject data = points.get(index);
            try {
                String oldId = data.getString("id");
                if(tag.length() > 0 && id.length() > 0) {
                    data.put("tag", tag);
                    data.put("id", id);
                } else {
                    data.remove("tag");
                    data.remove("id");
                    data.put("type", 2);
                }
                points.set(index, data);
                // The tracker gets the old id and the new values either way, including empty ones.
                syncer.renameStop(oldId, id, tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
