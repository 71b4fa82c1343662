package image;

import android.content.Context;

import app.packet.Config;
import app.packet.UpgradeConfig;

/**
 * What an image check needs: where the image is, the device it is meant for and what that device
 * reported.
 */
public final class ImageParams {
    public Context context;
    public String tag;
    public UpgradeConfig upgradeConfig;
    public String imagePath;
    public String imageDir;
    public boolean checkSignature;
    public int keyIndex;
    public int deviceType;
    public Config config;

    public void setUpgradeConfig(UpgradeConfig upgradeConfig) {
        this.upgradeConfig = upgradeConfig;
    }

    public ImageParams build() {
        if (upgradeConfig == null) {
            upgradeConfig = new UpgradeConfig();
            upgradeConfig.type = 0;
            upgradeConfig.path = imagePath;
            upgradeConfig.extension = imageDir;
        }
        return this;
    }
}
