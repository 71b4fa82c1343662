package com.draronex.appcore.thirdservice;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;

/**
 * Type token so the cloud reply is parsed as OperatingResult<String>.
 */
class FaultCodeFinder$1 extends TypeReference<OperatingResult<String>>
{
    final FaultCodeFinder this$0;

    public FaultCodeFinder$1(FaultCodeFinder finder)
    {
        super();
        this$0 = finder;
    }
}
