// Stands in for the Baidu location SDK's request options.
package com.baidu.location;

/**
 * The setters only store values; the stub client reads just needAddress.
 */
public class LocationClientOption {
    String addrType = "", coorType = "gcj02";
    boolean needAddress, openGps;
    int scanSpan;

    public void setAddrType(String addrType) { this.addrType = addrType; }
    public void setCoorType(String coorType) { this.coorType = coorType; }
    public void setIsNeedAddress(boolean needAddress) { this.needAddress = needAddress; }
    public void setOpenGps(boolean openGps) { this.openGps = openGps; }
    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
}
