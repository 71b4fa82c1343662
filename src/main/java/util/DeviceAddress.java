package util;

public class DeviceAddress {
}
