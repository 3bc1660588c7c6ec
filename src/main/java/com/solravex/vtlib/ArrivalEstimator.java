/*
 * Estimates when a vehicle will reach a target stop on a route from per-stop averages built out of
 * a server arrival report. setStopTag names the target and must come before setRoute, which stores
 * the ordered stop list and resolves the target's index. updateEstimate saves the vehicle's latest
 * ArrivalInfo under the route tag, and requestEstimate reuses it. Either method fetches the report
 * when an average map is empty, runs computeSchedule on it, and then runs computeArrival, which
 * sums the averages from the vehicle's stop up to the target and passes the time to the callback.
 */
package com.solravex.vtlib;

import android.text.TextUtils;

import com.solravex.utils.stats.LongStatistics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalEstimator {
    private String routeTag;
    private String directionTag;

    private String stopTag;
    private int currentIndex = -1;

    /**
     * Ordered stop tags of the current route; stopIndexes maps each tag back to its position in
     * this list.
     */
    private ArrayList<String> stopTags = new ArrayList<String>();
    private HashMap<String,Integer> stopIndexes = new HashMap<String,Integer>();
    private HashMap<String,Long> travelTimes = new HashMap<String, Long>();
    private HashMap<String,Long> dwellTimes = new HashMap<String, Long>();
    private long startTime = 0;
    private HashMap<String, ArrivalInfo> pendingEstimates = new HashMap<String, ArrivalInfo>();
    /**
     * computes average dwell times and average travel times
     */
    private void computeSchedule(HashMap<Integer, JSONObject> responseChart) {
        LongStatistics stats = new LongStatistics();
        LongStatistics dwell = new LongStatistics();
        LongStatistics travel = new LongStatistics();
        // With fewer than two stops no pair exists, so the maps and startTime keep their earlier
        // values.
        if(stopTags.size() < 2) return;
        for (int i=1; i<stopTags.size(); i++) {
            // The statistics objects are reused for every stop, so clearing them keeps each stop's
            // mean to its own samples.
            dwell.clear();
            travel.clear();
            String stopTag = stopTags.get(i);
            String prevStopTag = stopTags.get(i-1);
            // Each record maps stop tags to objects that may hold "ent" and "ext" millisecond
            // timestamps.
            for(Map.Entry<Integer, JSONObject> entry: responseChart.entrySet()) {
                JSONObject stopsJson = entry.getValue();
                // getJSONObject throws when either tag is missing from a record, so that record is
                // skipped for this stop pair only.
                try {
                    JSONObject stopJson = stopsJson.getJSONObject(stopTag);
                    JSONObject prevStopJson = stopsJson.getJSONObject(prevStopTag);
                    // Only the first stop's exit is sampled, as minutes of the day: an exit at
                    // 07:45 adds 465.
                    if(i==1 && prevStopJson.has("ext")) {
                        long exitTime = prevStopJson.getLong("ext");
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(exitTime);
                        int startMin = cal.get(Calendar.HOUR_OF_DAY)*60;
                        startMin += cal.get(Calendar.MINUTE);
                        stats.addValue(startMin);
                    }
                    if (stopJson.has("ent") && prevStopJson.has("ext")) {
                        long entranceTime = stopJson.getLong("ent");
                        long exitTimePrevStop = prevStopJson.getLong("ext");
                        long dwellInterval = entranceTime - exitTimePrevStop;
                        // A non-positive gap still counts as a sample, replaced by 180 000 ms.
                        if(dwellInterval>0) {
                            dwell.addValue(dwellInterval);
                        } else {
                            dwell.addValue(180*1000L);
                        }
                    }
                    // The last stop never gets a travel sample, and the first stop never gets a
                    // sample of either kind.
                    if (i<stopTags.size()-1 && stopJson.has("ext") && stopJson.has("ent")) {
                        long exitTime = stopJson.getLong("ext");
                        long entranceTime = stopJson.getLong("ent");
                        long interval = exitTime - entranceTime;
                        if(interval>0) {
                            travel.addValue(interval);
                        } else {
                            travel.addValue(120*1000L);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(dwell.size()>0) {
                dwellTimes.put(stopTag, dwell.filteredMean());
            }
            if(i<stopTags.size()-1 && travel.size()>0) {
                travelTimes.put(stopTag, travel.filteredMean());
            }
        }
        // startTime is today at the mean start minute (465 gives 07:45), with seconds and
        // milliseconds taken from the current time.
        if(stats.size()>0) {
            long startMin = stats.filteredMean();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, (int) (startMin / 60));
            cal.set(Calendar.MINUTE, (int) (startMin % 60));
            startTime = cal.getTimeInMillis();
        }
    }

    /**
     * Example with the vehicle at index 2, the target at 5 and direction 0: the vehicle's
     * timestamp, plus travel and dwell for stops 3 and 4 (travel defaults to 120 000 ms), plus the
     * target's dwell. The callback gets the vehicle's stop tag, not the target's.
     */
    private void computeArrival(ArrivalInfo itemValue, DataCallback callback) {
        String stopTag = itemValue.stopTag;
        int direction = itemValue.direction;
        long timestamp = itemValue.timestamp;
        // currentIndex is -1 when the target stop is not on the route, so no estimate is made.
        if(currentIndex == -1) {
            return;
        }
        Integer busIndex = stopIndexes.get(stopTag);
        // Vehicles at a stop off the current route, or at or past the target stop, get no callback.
        if(busIndex == null || busIndex >= currentIndex)
            return;

        long timeStampRef = timestamp;
        // Only when direction is 1 is the travel time of the vehicle's own stop added as well.
        if(direction == 1) {
            if(travelTimes.containsKey(stopTag)) {
                timeStampRef += travelTimes.get(stopTag);
            } else {
                timeStampRef += 120*1000; //default travel time is 2 minutes.
            }
        }
        for (int i=busIndex+1; i< currentIndex; i++) {
            String prevStop = stopTags.get(i);
            if(travelTimes.containsKey(prevStop)) {
                timeStampRef += travelTimes.get(prevStop);
            } else {
                timeStampRef += 120*1000; //2minutes
            }
            if(dwellTimes.containsKey(prevStop)) {
                timeStampRef += dwellTimes.get(prevStop);
            }
        }
        if (dwellTimes.containsKey(this.stopTag)) {
            timeStampRef += dwellTimes.get(this.stopTag);
        }
        callback.onData(routeTag, stopTag, timeStampRef);
    }

    public void requestEstimate(final DataCallback callback) {
        // onError is empty, so a failed fetch never reaches the callback.
        if(travelTimes.size() == 0 || dwellTimes.size() == 0) {
            VtlibHelper.getServerClient().getArrivalReport(routeTag, directionTag, new ResponseHandler() {
                @Override
                public void onError(String message) {
                }
                @Override
                public void onResponse(String deviceId, String scheduleId, HashMap<Integer, JSONObject> responseChart) {
                    computeSchedule(responseChart);
                    //now compute time arrival
                    if(dwellTimes.size() == stopTags.size()-1 && startTime > 0 && pendingEstimates.containsKey(routeTag)) {
                        ArrivalInfo itemValue = pendingEstimates.get(routeTag);
                        computeArrival(itemValue, callback);
                    }
                }
            });
        } else {
            if(pendingEstimates.containsKey(routeTag)) {
                ArrivalInfo itemValue = pendingEstimates.get(routeTag);
                computeArrival(itemValue, callback);
            }
        }
    }

    public void updateEstimate(final ArrivalInfo itemValue, final DataCallback callback) {
        //first store the estimate request, then recompute
        pendingEstimates.put(routeTag, itemValue);
        if(travelTimes.size()==0 || dwellTimes.size() == 0) {
            VtlibHelper.getServerClient().getArrivalReport(routeTag, directionTag, new ResponseHandler() {
                @Override
                public void onError(String message) {
                }
                @Override
                public void onResponse(String deviceId, String scheduleId, HashMap<Integer, JSONObject> responseChart) {
                    computeSchedule(responseChart);
                    //now compute time arrival
                    if(dwellTimes.size() == stopTags.size()-1) {
                        computeArrival(itemValue, callback);
                    }
                }
            });
        } else {
            computeArrival(itemValue, callback);
        }
    }

    public void setStopTag(String stopTag) {
        this.stopTag = stopTag;
    }

    /**
     * travelTimes, dwellTimes and startTime are kept while the route and direction stay the same;
     * another route or direction clears them, so its own report is fetched.
     */
    public void setRoute(String routeTag, String directionTag, ArrayList<String> stopTags) {
        if (!TextUtils.equals(routeTag, this.routeTag) || !TextUtils.equals(directionTag, this.directionTag)) {
            travelTimes.clear();
            dwellTimes.clear();
            startTime = 0;
        }
        this.routeTag = routeTag;
        this.directionTag = directionTag;
        // The caller's list itself is kept, not copied.
        this.stopTags = stopTags;
        stopIndexes.clear();
        // The index is rebuilt on every call. With duplicate tags, the later position wins.
        for (int i=0; i< this.stopTags.size(); i++) {
            String stopTag = this.stopTags.get(i);
            stopIndexes.put(stopTag, i);
        }
        // The target index comes from the stopTag already set, so a later setStopTag has no effect
        // until setRoute runs again.
        if(stopIndexes.containsKey(this.stopTag)) {
            currentIndex = stopIndexes.get(this.stopTag);
        } else {
            currentIndex = -1;
        }
    }
}
