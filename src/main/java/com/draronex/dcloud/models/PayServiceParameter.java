package com.draronex.dcloud.models;

/**
 * Parameters of the PIN payment calls.
 */
public class PayServiceParameter {

    public static class QueryPinPriceParameter extends PadCloudWebServiceParameter {
        public String SubSys;
    }

    public static class GetPinQrcodeParameter extends PadCloudWebServiceParameter {
        public double Amount;
        public String SubSys;
    }

    public static class BeginTradeParameter extends PadCloudWebServiceParameter {
        public double Amount;
        public String PayAccount;
        public String PayType;
        public String SubSys;
    }

    public static class EndTradeParameter extends PadCloudWebServiceParameter {
        public String TradeId;
        public boolean Canceled;
        public String Message;
    }
}
