/*
 * Plain holder for a VCI's serial number, type, model and OTA support. toString renders them as
 * VCIInfo{vciSN='…', vciType='…', vciModel='…', supportOTA=…}, and null strings print as null.
 */
package app.vci;

public final class VciInfo {
    public String serialNumber;
    public boolean supportOta;
    public String vciModel;
    public String vciType;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VCIInfo{vciSN='");
        sb.append(this.serialNumber);
        sb.append("', vciType='").append(this.vciType);
        sb.append("', vciModel='").append(this.vciModel);
        sb.append("', supportOTA=").append(this.supportOta);
        sb.append('}');
        return sb.toString();
    }
}
