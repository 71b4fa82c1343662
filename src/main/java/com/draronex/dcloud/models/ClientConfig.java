package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * Client configuration from the cloud: the cultures the client supports and, per culture, what
 * to do with which diagnostic packages.
 */
public class ClientConfig implements Serializable {

    public List<SuptCulture> suptCultures;
    public List<DiagPkgConfig> diagPkgConfigs;

    public static class SuptCulture implements Serializable {
        public String id;
        public String code;
    }

    public static class DiagPkgConfig implements Serializable {
        public String supportCulture;
        public List<DiagPkgOper> diagPkgOpers;

        public static class DiagPkgOper implements Serializable {
            public String pkgId;
            public String operType;
        }
    }
}
