/*
 * Subclass of TypeReference that captures the generic type OperatingResult<String>, so
 * FaultCodeFinder's service call can deserialize replies with the String parameter kept.
 */
package com.draronex.appcore.thirdservice;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;

class FaultCodeResultTypeReference extends TypeReference<OperatingResult<String>>
{
    final FaultCodeFinder finder;

    public FaultCodeResultTypeReference(FaultCodeFinder finder)
    {
        super();
        this.finder = finder;
    }
}
