/*
 * Error type built on DfuException; each constructor passes its arguments to the matching
 * superclass constructor.
 */
package app.dfu;

public final class DfuError extends com.realsil.sdk.dfu.DfuException {

    /**
     * The no-argument form passes code 5 and sets errType to 0.
     */
    public DfuError() {
        super(0x5);
        this.errType = 0x0;
    }

    public DfuError(int code) {
        super(code);
    }

    public DfuError(String str, int code) {
        super(str, code);
    }

    public DfuError(String str, int code, int subCode) {
        super(str, code, subCode);
    }
}
