package torch;

/**
 * The torch of the back camera: the camera service it is switched through and whether it is on.
 * One instance is shared while the torch is on.
 */
public final class ProgressHandler {

    public static ProgressHandler instance;

    public Object cameraManager;
    public boolean torchOn;
}
