package com.draronex.appcore.zoo;

/**
 * Message the zoo handlers send to the web UI (as JSON) while they serve a cloud request of the
 * engine. msgType: 1 upload/download state, 3 error, 4 pay information, 5 pay mechanism.
 */
public final class ZooMessage {
    public int msgType;
    public CloudServiceState cloudServiceState;
    public PayInformation payInformation;
    public PayMechanism payMechanism;
    public String tradeState;
    public UpDownloadState upDownloadState;

    /** Outcome of the cloud service call: code 20001 connection lost, 20002 service error, 20004 session invalid. */
    public static final class CloudServiceState {
        public String serviceName;
        public int code;
        public int subCode;
        public String subCodeText;
    }

    /** Price of the goods and the balance of the account, for the user to confirm. */
    public static final class PayInformation {
        public String title;
        public String goodName;
        public double price;
        public double amount;
    }

    /** The ways the goods can be paid (QR code or card). */
    public static final class PayMechanism {
        public String goodName;
        public double price;
        public double amount;
        public Mechanism[] mechanisms;

        public static final class Mechanism {
            public String payType;
            public String qrcode;
            public String qrcodeImage;
        }
    }

    /** State of a file transfer: 4 done, 5 failed. */
    public static final class UpDownloadState {
        public String fileName;
        public int stateCode;
        public String stateText;
    }
}
