/*
 * A fastjson type token that keeps the generic type, so JSON parses into a list of
 * DiagnosticDecouplingResult.
 */
package com.draronex.settings;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosticDecouplingResult;

import java.util.List;

class DecouplingResultListTypeReference extends TypeReference<List<DiagnosticDecouplingResult>> {
   public DecouplingResultListTypeReference() {
   }
}
