/*
 * Result reported to IBaseCallback listeners: a type code and a status, both printed by toString.
 */
package com.aldevo.appcontrol.bluetooth;

public class CallbackData {
	private int type;
	private int status;

	public void setType(int type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "CallbackData{type=" + type + ", status=" + status + "}";
	}
}
