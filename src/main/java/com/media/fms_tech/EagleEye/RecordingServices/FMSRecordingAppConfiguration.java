package com.media.fms_tech.EagleEye.RecordingServices;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Configuration object to be transferred to the Recording module to be able to
 * record the specified configuration
 * 
 */
public class FMSRecordingAppConfiguration implements Parcelable {

	/**
	 * The Path of recording file
	 */
	private String PATH_OF_RECORDING_FILE;

	public String getPATH_OF_RECORDING_FILE() {
		return PATH_OF_RECORDING_FILE;
	}

	public void setPATH_OF_RECORDING_FILE(String pATH_OF_RECORDING_FILE) {
		PATH_OF_RECORDING_FILE = pATH_OF_RECORDING_FILE;
	}

	public HashMap<Integer, String> getSOURCE_AND_RTSP_URL() {
		return SOURCE_AND_RTSP_URL;
	}

	public void setSOURCE_AND_RTSP_URL(HashMap<Integer, String> sOURCE_AND_RTSP_URL) {
		SOURCE_AND_RTSP_URL = sOURCE_AND_RTSP_URL;
	}

	/**
	 * The RTSP url string based on the source the key is source and the value
	 * is the url
	 */
	private HashMap<Integer, String> SOURCE_AND_RTSP_URL;

	public FMSRecordingAppConfiguration() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: path first, then the map.
	 * Changing the order on one side only makes every later read land on the wrong field.
	 */
	protected FMSRecordingAppConfiguration(Parcel in) {
		this.PATH_OF_RECORDING_FILE = in.readString();
		this.SOURCE_AND_RTSP_URL = in.readHashMap(String.class
				.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.PATH_OF_RECORDING_FILE);
		dest.writeMap(SOURCE_AND_RTSP_URL);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this field by name to rebuild the object from a Parcel, so it must stay
	 * public, static and final and be named CREATOR.
	 */
	public static final Parcelable.Creator<FMSRecordingAppConfiguration> CREATOR = new Parcelable.Creator<FMSRecordingAppConfiguration>() {
		@Override
		public FMSRecordingAppConfiguration createFromParcel(Parcel source) {
			return new FMSRecordingAppConfiguration(source);
		}

		@Override
		public FMSRecordingAppConfiguration[] newArray(int size) {
			return new FMSRecordingAppConfiguration[size];
		}
	};

}
