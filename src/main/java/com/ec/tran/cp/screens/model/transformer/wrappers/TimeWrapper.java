/*
 * Holds an hours, minutes and seconds count. It can be set from a fixed "HH:MM:SS" string or
 * accumulated from colon-separated parts. Adding keeps seconds and minutes below 60 while hours
 * grow without limit, and toString pads each field to at least two digits.
 */
package com.ec.tran.cp.screens.model.transformer.wrappers;

/**
 * Wrapper class for a simple hours, minutes and seconds time value. 
 * 
 */
public class TimeWrapper {
	private int _hours;
	private int _minutes;
	private int _seconds;
	
	public TimeWrapper() {
		_hours = 0;
		_minutes = 0;
		_seconds = 0;
	}
	
	public TimeWrapper(String time) {
		setTime(time);
	}
	
	/**
	 * Reads fixed positions 0-1, 3-4 and 6-7, so each field must be exactly two digits; the
	 * separator characters are not checked.
	 */
	public void setTime(String time) {
		_hours = Integer.parseInt(time.substring(0,2));
		_minutes = Integer.parseInt(time.substring(3,5));
		_seconds = Integer.parseInt(time.substring(6,8));
	}
	
	/**
	 * Unlike setTime, fields may have any width, e.g. "1:5:70". Hours, minutes and seconds are
	 * added in that order, so a carry from seconds can still reach minutes and hours.
	 */
	public void addTime(String time) {
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		String[] timeArray = time.split(":");
		hours = Integer.parseInt(timeArray[0]);
		minutes = Integer.parseInt(timeArray[1]);
		seconds = Integer.parseInt(timeArray[2]);
		addHours(hours);
		addMinutes(minutes);
		addSeconds(seconds);
	}
	
	public void addHours(int hours) {
		this._hours += hours;
	}
	
	public void addMinutes(int minutes) {
		int newTotalMinutes = minutes + this._minutes;
		
		// Carry example: 50 current plus 75 added is 125, leaving 5 minutes and adding 2 hours.
		if(newTotalMinutes >= 60) {
			int newHours = (int) Math.floor(newTotalMinutes / 60);
			int remainingMinutes = newTotalMinutes % 60;
			
			this._minutes = remainingMinutes;
			this.addHours(newHours);
		} else {
			this._minutes += minutes;
		}
	}

	public void addSeconds(int seconds) {
		int newTotalSeconds = seconds + this._seconds;
		
		// Carry example: 40 current plus 85 added is 125, leaving 5 seconds; 2 minutes go through
		// addMinutes, which may carry again into hours.
		if(newTotalSeconds >= 60) {
			int newMinutes = (int) Math.floor(newTotalSeconds / 60);
			int remainingSeconds = newTotalSeconds % 60;
			
			this._seconds = remainingSeconds;
			this.addMinutes(newMinutes);
		} else {
			this._seconds += seconds;
		}
	}
	
	public int getHours() {
		return _hours;
	}
	
	public int getMinutes() {
		return _minutes;
	}
	
	public int getSeconds() {
		return _seconds;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Returns a String representation of the timewrapper, ie. 01:34:05
		String h = getStringRepresentation(_hours);
		String m = getStringRepresentation(_minutes);
		String s = getStringRepresentation(_seconds);
		return h + ":" + m + ":" +s;
	}
	
	/**
	 * Only single digits are padded: 7 becomes "07", while 123 hours stays "123".
	 */
	private String getStringRepresentation(int i) {
		String str = Integer.toString(i);
		if(str.length()==1)
			str = "0" + str;
		return str;
	}
}
