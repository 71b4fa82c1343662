package com.draronex.dcloud.parameter;

import com.draronex.dcloud.models.PadCloudWebServiceParameter;

/**
 * Request of a presigned OSS upload url for a local file.
 */
public class GetOSSAuthorizeParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public String LocalFilePath;
    public String OSSFilePath;
    public String AccessType;
    public String BusType;
    public boolean UseClientKey;
}
