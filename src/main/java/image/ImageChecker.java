package image;

import java.io.IOException;

import app.dfu.DfuStatusException;
import app.packet.ImageCheckResult;
import log.Logger2;

/**
 * Checks that the image of an update can be read and holds a version and data.
 */
public final class ImageChecker {
    public static final int ERROR_IMAGE_EMPTY = 4097;
    public static final int ERROR_IMAGE_NOT_FOUND = 4098;

    public static ImageCheckResult check(ImageParams params) throws DfuStatusException {
        FirmwareImage image;
        try {
            image = FirmwareImage.load(params.context, params.upgradeConfig);
        } catch (IOException e) {
            Logger2.info("load image failed: " + e);
            throw new DfuStatusException("load image failed: " + params.upgradeConfig.path, ERROR_IMAGE_NOT_FOUND, 0);
        }
        if (image.data.length <= 4) {
            return new ImageCheckResult(ERROR_IMAGE_EMPTY, "image holds no data");
        }
        return new ImageCheckResult(ImageCheckResult.OK, image.toString());
    }
}
