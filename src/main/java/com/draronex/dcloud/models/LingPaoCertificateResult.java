package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A client certificate: the Base64 P12 file and its password.
 */
public class LingPaoCertificateResult implements Serializable {
    public String cert;
    public String pass;

    /**
     * A certificate can be used only with both its file and its password.
     */
    public boolean isCertificateValid() {
        return !TextUtils.isEmpty(cert) && !TextUtils.isEmpty(pass);
    }
}
