/*
 * Plain mutable holder for one device's details: seven String fields and two int fields. Each
 * field has a getter and a setter that store the value without any check, so a field that was
 * never set stays null for the strings and 0 for the ints. The field names follow DeviceColumn one
 * for one.
 */
package com.draletra.smart.datainfo;

/**
 * 设备信息.
 */
public class DeviceInfo {

    private String manufacturer;

    private String model;

    private String serialNumber;

    private String btAddress;

    private String firmwareVersion;

    /**
     * This is held as text, not as a number, so any arithmetic on it needs parsing first.
     */
    private String totalCapability;

    private String protocolVersion;

    private int category;

    /**
     * No range is enforced, so any int passed to setBatteryLevel is kept as given.
     */
    private int batteryLevel;

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getTotalCapability() {
        return totalCapability;
    }

    public void setTotalCapability(String totalCapability) {
        this.totalCapability = totalCapability;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Category is a bare int code; nothing here limits which values are accepted.
     */
    public void setCategory(int category) {
        this.category = category;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

}
