/*
 * Captures the generic type TSLMenuMessage.TSLMenu[] for fastjson and holds the TslMenuHandler
 * passed at construction.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.message.TSLMenuMessage;

class TslMenuTypeReference extends TypeReference<TSLMenuMessage.TSLMenu[]> {

    final TslMenuHandler handler;

    public TslMenuTypeReference(TslMenuHandler handler) {
        this.handler = handler;
    }
}
