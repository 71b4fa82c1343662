package com.draronex.settings;

import com.alibaba.fastjson.TypeReference;

import java.util.Map;

/**
 * Keeps the full nested map type at runtime so fastjson can deserialize despite erasure.
 */
class ClientConfigStorage$1 extends TypeReference<Map<String, Map<String, String>>> {
   public ClientConfigStorage$1() {
   }
}
