/*
 * Answers, for a language and a list of function codes, which codes the decoupling profile
 * supports. The profile is a DES-encrypted JSON list in decoupling.json, loaded once into a static
 * list. getFunctionSupport triggers that load and then matches codes against the entry for the
 * language, or against the "default" entry.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.CryptoUtils;
import com.draronex.dcloud.models.DiagnosticDecouplingResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.CollectionUtils;

import app.diagnosis.storage.ProfilePaths;
import app.files.FileUtils;

import java.io.File;
import java.util.List;

public final class DecouplingProfileManager {
    public static List decouplingResults;

    /**
     * Once loaded, the list is not reread. An empty file, an empty decryption or a parse failure
     * leaves it null, so the next call tries again.
     */
    public static synchronized void loadDecouplingProfile() {
        if (decouplingResults != null) {
            return;
        }
        try {
            String path = ProfilePaths.profileFile(AppContextProvider.getContext(), "decoupling.json");
            String text = FileUtils.readText(new File(path), "UTF-8");
            if (TextUtils.isEmpty(text)) {
                return;
            }
            String decryptDes = CryptoUtils.decryptDes(text);
            if (TextUtils.isEmpty(decryptDes)) {
                return;
            }
            decouplingResults = JSON.parseObject(decryptDes, new TypeReference<List<DiagnosticDecouplingResult>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized byte[] getFunctionSupport(String language, String[] fcCodes) {
        loadDecouplingProfile();

        // Returns one byte per code in input order, 1 for supported and 0 otherwise; with no
        // profile, every byte is 0.
        byte[] results = new byte[fcCodes.length];
        if (decouplingResults == null || decouplingResults.size() == 0) {
            for (int i = 0; i < fcCodes.length; i++) {
                results[i] = 0;
            }
            return results;
        }

        String[] langCodes = null;
        String[] defaultCodes = null;
        // The first entry whose lang equals language wins and stops the scan. A "default" entry is
        // only picked up if it comes before that match, and a later default replaces an earlier
        // one.
        for (DiagnosticDecouplingResult decouplingResult : (List<DiagnosticDecouplingResult>) decouplingResults) {
            if (language.equals(decouplingResult.lang)) {
                langCodes = decouplingResult.functionCodes;
                break;
            } else if (decouplingResult.lang.equals("default")) {
                defaultCodes = decouplingResult.functionCodes;
            }
        }
        // A matching language with no codes falls back to the default codes. Example: "fr" matches
        // an empty list and the default is {"A"}, so input {"A","B"} gives {1,0}.
        if (langCodes != null && langCodes.length != 0) {
            defaultCodes = langCodes;
        }
        if (defaultCodes == null || defaultCodes.length == 0) {
            for (int i = 0; i < fcCodes.length; i++) {
                results[i] = 0;
            }
            return results;
        }
        for (int i = 0; i < fcCodes.length; i++) {
            // JUDGEFUNCSUPPORT is reported as supported whenever any code list was found.
            if ("JUDGEFUNCSUPPORT".equals(fcCodes[i])) {
                results[i] = 1;
            } else {
                results[i] = (byte) (CollectionUtils.contains(fcCodes[i], defaultCodes) ? 1 : 0);
            }
        }
        return results;
    }
}
