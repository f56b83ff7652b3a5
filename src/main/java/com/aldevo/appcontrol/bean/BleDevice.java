/*
 * Plain holder for a scanned Bluetooth device's name and address.
 */
package com.aldevo.appcontrol.bean;

/**
 * 扫描到的蓝牙设备
 */
public class BleDevice {
	public String deviceName;
	public String address;
}
