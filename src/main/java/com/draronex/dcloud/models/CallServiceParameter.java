package com.draronex.dcloud.models;

/**
 * Proxied call of a cloud micro service: ServiceName and Invoke path with the content sent to it.
 */
public class CallServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public String ServiceName;
    public String Invoke;
    public String ContentType;
    public String Content;
    public String LocalFilePath;
    public String OSSFilePath;
    public boolean CheckSession = true;
}
