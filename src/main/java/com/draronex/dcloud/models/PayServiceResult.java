package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Results of the PIN payment calls.
 */
public class PayServiceResult {

    public static class QueryPinPriceResult implements Serializable {
        public double Price;
        public double Balance;
    }

    public static class GetPinQrcodeResult implements Serializable {
        public String Qrcode;
        public String ImageCode;
    }

    public static class GetTradeStateByQrcodeResult implements Serializable {
        public String Status;
        public String TradeId;
    }
}
