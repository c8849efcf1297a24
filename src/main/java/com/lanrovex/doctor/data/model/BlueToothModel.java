/*
 * Holds one Bluetooth device's name, address and serial code, passes it between components as a
 * Parcelable, and stores it in ValueStorage as JSON keyed by the device address. Calling save and
 * then loadBlueToothModel with the same address restores name, serial code and address; the
 * BluetoothDevice object travels only in a Parcel and is never stored.
 */
package com.lanrovex.doctor.data.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gartenix.lib.util.ValueStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class BlueToothModel implements Parcelable {

	public String deviceName;// 设备名称
	public String deviceAddress;// 设备地址
	public String snCode;// 设备sn码
	public BluetoothDevice device;// 蓝牙设备

	public BlueToothModel() {
		super();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in the same order writeToParcel writes (serial code, name, address, device); changing
	 * one order without the other shifts every field.
	 */
	public BlueToothModel(Parcel in) {
		snCode = in.readString();
		deviceName = in.readString();
		deviceAddress = in.readString();
		device = in.readParcelable(ClassLoader.getSystemClassLoader());
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(snCode);
		dest.writeString(deviceName);
		dest.writeString(deviceAddress);
		dest.writeParcelable(device, flags);
	}

	/**
	 * Android uses this to rebuild instances from a Parcel, and it hands each one to the Parcel
	 * constructor.
	 */
	public static final Creator<BlueToothModel> CREATOR = new Creator<BlueToothModel>() {

		public BlueToothModel createFromParcel(Parcel in) {
			return new BlueToothModel(in);
		}

		public BlueToothModel[] newArray(int size) {
			return new BlueToothModel[size];
		}
	};

	/**
	 * JSONObject.put drops a key whose value is null, so a null name is absent from the stored
	 * JSON.
	 */
	public void save() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceName", this.deviceName);
			json.put("snCode", this.snCode);
			json.put("deviceAddress", this.deviceAddress);
			ValueStorage.put(deviceAddress, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never returns null: with no stored entry it returns a model with every field null.
	 * deviceAddress and snCode are required, so if snCode is missing, deviceAddress is already set
	 * and snCode stays null.
	 */
	public static BlueToothModel loadBlueToothModel(String deviceAddress) {
		BlueToothModel bluetoothMode = new BlueToothModel();
		String modeStr = ValueStorage.getString(deviceAddress);
		if (!TextUtils.isEmpty(modeStr)) {
			try {
				bluetoothMode = new BlueToothModel();
				JSONObject _bluetoothMode = new JSONObject(modeStr);
				bluetoothMode.deviceAddress = _bluetoothMode.getString("deviceAddress");
				bluetoothMode.snCode = _bluetoothMode.getString("snCode");
				if (_bluetoothMode.has("deviceName")) {
					bluetoothMode.deviceName = _bluetoothMode.getString("deviceName");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bluetoothMode;
	}
}
