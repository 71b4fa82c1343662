/*
 * A fastjson type token for parsing JSON into a map of string-to-string maps.
 */
package com.draronex.settings;

import com.alibaba.fastjson.TypeReference;

import java.util.Map;

class ClientConfigMapTypeReference extends TypeReference<Map<String, Map<String, String>>> {
   public ClientConfigMapTypeReference() {
   }
}
