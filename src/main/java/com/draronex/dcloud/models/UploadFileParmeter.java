/*
 * Groups three plain request holders for file uploads. Only PostUploadFileParmeter has logic,
 * which turns its fields into a query string.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

public class UploadFileParmeter {
    public static class ReqUploadFileParmeter {
        public String openid;
        public String path;
        public boolean if_private;
    }

    public static class PostUploadFileParmeter {
        public String url;			// 必需的
        public String md5;			// 文件的MD5值，必需的
        public String openid;		// 用户标识，非必需的
        public String sno;			// 其它的标识（如序列号），非必需的
        public String src_file_name;// 源文件名称，非必需的
        public boolean if_private;	// 默认为否
        public String source;

        /**
         * Values are appended without URL encoding. md5 and url are always written, even when
         * null. openid, sno and src_file_name are left out when empty. For example, md5 "ab" and
         * url "u" with nothing else gives md5=ab&url=u&source=APP&if_private=false.
         */
        public String toHttpGetParameter() {
            final StringBuilder builder = new StringBuilder();
            builder.append("md5=").append(md5).append("&");
            if (!TextUtils.isEmpty(openid)) {
                builder.append("openid=").append(openid).append("&");
            }
            if (!TextUtils.isEmpty(sno)) {
                builder.append("sno=").append(sno).append("&");
            }
            builder.append("url=").append(url).append("&");
            if (!TextUtils.isEmpty(src_file_name)) {
                builder.append("src_file_name=").append(src_file_name).append("&");
            }
            builder.append("source=APP&if_private=").append(if_private);
            return builder.toString();
        }
    }

    public static class CustomUploadFileParmeter {
        public String path;
        public String savePath;
    }
}
