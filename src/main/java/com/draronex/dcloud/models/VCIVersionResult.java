package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Latest VCI firmware files, one BinsInfo per VCI type.
 */
public class VCIVersionResult implements Serializable {

    public static class BinsInfo implements Serializable {
        private int type;
        private String url;
        private String md5;
        private boolean encry;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public boolean isEncry() {
            return encry;
        }

        public void setEncry(boolean encry) {
            this.encry = encry;
        }
    }
}
