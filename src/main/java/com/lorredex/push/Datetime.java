/*
 * Wraps a millisecond timestamp that travels through a Parcel as one long. Constructors given a
 * null Date or Calendar, or a millisecond value of zero or below, fall back to the current time.
 */
package com.lorredex.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class Datetime implements Parcelable {

	private long timeMillis;

	public Datetime() {
		this.timeMillis = now();
	}

	public Datetime(long timeMillis) {
		if(timeMillis<=0){
			this.timeMillis = now();
		}
		else {
			this.timeMillis = timeMillis;
		}
	}

	public Datetime(Date date) {
		if(date==null){
			this.timeMillis = now();
		}
		else {
			this.timeMillis = date.getTime();
		}
	}

	public Datetime(Calendar cal) {
		if(cal==null){
			this.timeMillis = now();
		}
		else {
			this.timeMillis = cal.getTimeInMillis();
		}
	}

	/**
	 * Reads the single long written by writeToParcel. Both methods must keep the same field order
	 * if fields are added.
	 */
	protected Datetime(Parcel in) {
		timeMillis = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timeMillis);
	}

	public long getTime() {
		return timeMillis;
	}

	public Date getDate() {
		return new Date(timeMillis);
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static final Creator<Datetime> CREATOR = new Creator<Datetime>() {
		@Override
		public Datetime createFromParcel(Parcel in) {
			return new Datetime(in);
		}

		@Override
		public Datetime[] newArray(int size) {
			return new Datetime[size];
		}
	};
}
