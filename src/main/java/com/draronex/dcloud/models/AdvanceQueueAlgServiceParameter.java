package com.draronex.dcloud.models;

/**
 * Parameters of the VW PIN calls.
 */
public class AdvanceQueueAlgServiceParameter {

    public static class VWPinParameter extends PadCloudWebServiceParameter {
        public String PayId;
        public String SubSys;
    }

    public static class VWPinStateParameter extends PadCloudWebServiceParameter {
        public String RequestID;
        public String SubSys;
    }
}
