/*
 * Saves one diagnosis business record. It checks that body.children has business, key, isAccount
 * and data, then turns the map into a DiagBizDataModel through a JSON round trip. It updates the
 * diag_biz_data row with the model's Guid, or inserts a new row when none matched. It returns ""
 * once a write was attempted and null for invalid input.
 */
package com.draronex.appcore.diagnosis.biz.set;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.util.DeviceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.database.DiagBizDataModel;
import com.draronex.appcore.diagnosis.DiagnosisController;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;
import com.draronex.dcloud.CryptoUtils;

import java.util.Map;

import storage.DiagBizRepo;

public class SetDiagBizData {
    public static final String onProcess(DiagnosisController dtm,CallAppServiceInput<Map<String, Object>> input){
        if (CallAppServiceBiz.isInputValid(input.body.children,
                "business", "key", "isAccount", "data")) {
            String jsonChildren = JSON.toJSONString(input.body.children);
            DiagBizDataModel model = JSON.parseObject(jsonChildren, new TypeReference<DiagBizDataModel>(){});

            SQLiteDatabase db = DiagBizRepo.service.openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // BusinessData is DES-encrypted first and then gzip-compressed, so reading it back
            // means decompressing before decrypting.
            values.put("BusinessData", DeviceUtils.gzipCompress(CryptoUtils.encryptDes(model.bizData)));
            values.put("UpdateTime", System.currentTimeMillis());
            String whereClause = "Guid = ?";
            // An update changes only BusinessData and UpdateTime; type, key, account flag and
            // CreateTime keep their stored values.
            int update = db.update("diag_biz_data", values, whereClause, new String[]{model.getGuid()});
            if (update > 0) {/* 修改数据 */
                Log.d(CallAppServiceBiz.TAG, "FK.SET_DIAG_BIZ_DATA.Success.Update");
            } else {/* 添加数据 */
                db = DiagBizRepo.service.openHelper.getWritableDatabase();
                values = new ContentValues();
                values.put("Guid", model.getGuid());
                values.put("BusinessType", model.bizType);
                values.put("BusinessKey", model.bizKey);
                values.put("BusinessData", DeviceUtils.gzipCompress(CryptoUtils.encryptDes(model.bizData)));
                values.put("AccountFlag", model.isAccountData ? 1 : 0);
                values.put("UpdateTime", System.currentTimeMillis());
                // UpdateTime and CreateTime come from separate currentTimeMillis calls, so they
                // can differ by a few milliseconds.
                values.put("CreateTime", System.currentTimeMillis());
                if (db.insert("diag_biz_data", null, values) > 0) {
                    Log.d(CallAppServiceBiz.TAG, "FK.SET_DIAG_BIZ_DATA.Success.Save");
                } else {
                    Log.d(CallAppServiceBiz.TAG, "FK.SET_DIAG_BIZ_DATA.Error: update or save failed.");
                }
            }
        } else {
            Log.d(CallAppServiceBiz.TAG, "FK.SET_DIAG_BIZ_DATA.Error: input invalid.");
            return null;
        }
        // Reached whether the update or insert succeeded or failed; the outcome appears only in
        // the log.
        return "";
    }
}
