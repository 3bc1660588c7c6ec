/*
 * Holds one stop event in package-private fields set by the constructor; the timestamp is a long.
 */
package com.solravex.vtlib;

/**
 * One arrival or exit of a vehicle at a stop.
 */
public class ArrivalInfo {
    String stopTag;
    long timestamp;
    int direction;

    public ArrivalInfo(String stopTag, long timestamp, int direction) {
        this.stopTag = stopTag;
        this.timestamp = timestamp;
        this.direction = direction;
    }
}
