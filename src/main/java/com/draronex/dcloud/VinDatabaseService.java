/*
 * Asks the inherited requestLatestResult for VIN database version information. Both methods take
 * the same steps with a different fixed code. They wrap the code in a JSON object and DES-encrypt
 * it with CryptoUtils.encryptDes. The ciphertext is passed through ChangeSpecialCharacters and
 * sent as the single parameters value.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;

import java.util.HashMap;

public final class VinDatabaseService extends BaseCloudService {
    public VinDatabaseService(String baseUrl) {
        super(baseUrl);
    }

    public final StateResult upgradeVinDatabase() {
        HashMap parameters = new HashMap();
        String validString = "{\"code\":\"VINCODE_RC\"}";
        String encrySTring = CryptoUtils.encryptDes(validString);
        validString = PadCloudWebServiceParameter.ChangeSpecialCharacters(encrySTring);
        parameters.put("parameters", validString);
        // The reply is typed as a StateResult carrying a VinDatabaseVersionResult, and the map is
        // cleared before the result is returned.
        StateResult result = this.requestLatestResult(parameters,
                new TypeReference<StateResult<VinDatabaseVersionResult>>() {});
        parameters.clear();
        return result;
    }

    public final StateResult searchVinDatabase() {
        HashMap parameters = new HashMap();
        String validString = "{\"code\":\"VSEARCH_DB\"}";
        String encrySTring = CryptoUtils.encryptDes(validString);
        validString = PadCloudWebServiceParameter.ChangeSpecialCharacters(encrySTring);
        parameters.put("parameters", validString);
        // Same typing and cleanup as upgradeVinDatabase; only the code sent differs.
        StateResult result = this.requestLatestResult(parameters,
                new TypeReference<StateResult<VinDatabaseVersionResult>>() {});
        parameters.clear();
        return result;
    }
}
