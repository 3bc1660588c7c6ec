/*
 * Keeps a device's latest battery, network, RAM and GPS readings, parsed from a nested state map
 * such as {"bat": {"level": 80}, "gps": 1}. The constructor and later update calls share one
 * parsing path, and each field changes only when its key is present, so a partial map leaves the
 * other fields as they were.
 */
package com.solravex.connector;

import android.os.BatteryManager;

import java.util.Map;

public class DeviceStatus {

		public int batteryLevel;
		public int plugged;
		public boolean charging;
		public int networkType;
		public int batteryStatus;
		public int ramRemaining;
		public int ramTotal;
		public int gpsStatus;
		
		/**
		 * Fields whose keys are missing here stay at 0 or false until a later update supplies
		 * them.
		 */
		public DeviceStatus(Map<String, Object> state) {
			update(state);
		}
		
		/**
		 * The "bat", "net" and "ram" entries must be Maps, or the cast throws. Values go through
		 * NumberUtil.toInt, so null values throw. The battery status sets charging (charging or full).
		 */
		public void update(Map<String, Object> state) {
			if(state.containsKey("bat")) {
				Map battery = (Map) state.get("bat");
				if(battery.containsKey("level")) {
					this.batteryLevel = NumberUtil.toInt(battery.get("level"));
				}
				if(battery.containsKey("plug")) {
					this.plugged = NumberUtil.toInt(battery.get("plug"));
				}
				if(battery.containsKey("status")) {
					this.batteryStatus = NumberUtil.toInt(battery.get("status"));
					this.charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
				}
			}
			if(state.containsKey("net")) {
				Map net = (Map) state.get("net");
				if(net.containsKey("type")) {
					this.networkType = NumberUtil.toInt(net.get("type"));
				}
			}
			if(state.containsKey("ram")) {
				Map ram = (Map) state.get("ram");
				if(ram.containsKey("remain")) {
					this.ramRemaining = NumberUtil.toInt(ram.get("remain"));
				}
				if(ram.containsKey("total")) {
					this.ramTotal = NumberUtil.toInt(ram.get("total"));
				}
			}
			// Unlike bat, net and ram, gps is a plain number at the top level rather than a nested
			// map.
			if(state.containsKey("gps")) {
				this.gpsStatus = NumberUtil.toInt(state.get("gps"));
			}
		}
	}
