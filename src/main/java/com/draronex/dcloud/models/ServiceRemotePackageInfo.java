package com.draronex.dcloud.models;

import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import java.io.Serializable;
import java.util.List;

/**
 * Update list of the upgrade cloud: the packages to update and the CDN strategy to download them.
 */
public class ServiceRemotePackageInfo implements Serializable {
    public List<UpdateSoftWithSecurity> PSUpdateSoftWithSecurityList;
    public Strategy StrategyInfo;
}
