/*
 * Lists the known device models, with Unknown for any other device.
 */
package com.draronex.legacycore;

public enum DeviceType {

	KC100,
	KC501,
	Unknown
}
