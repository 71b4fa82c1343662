/*
 * Holds a version packed into rawValue and unpacks it into major, minor, patch and build plus a
 * display name, using one of three bit layouts chosen by the caller. Each decode method overwrites
 * all four parts and versionName, so rawValue must be set before calling. When the packed layout
 * does not apply, major takes rawValue narrowed to int, the other parts become zero, and the name
 * is the full long written as a plain number.
 */
package R;

import java.util.Locale;

public abstract class VersionInfo {
    public String versionName;
    public long rawValue;
    public int major;
    public int minor;
    public int patch;
    public int build;
    public int kind;
    public String suffix = "";
    public String extra = "";

    public final void decodeVersionBits(boolean isPre) {
        if (isPre) {
            // Takes fields of 4, 8, 15 and 5 bits from the low end, so rawValue 0x12345678 gives
            // 8, 103, 9029 and 2, named "8.103.9029.2".
            this.major = (int) (this.rawValue & 0xF);
            this.minor = (int) ((this.rawValue >> 4) & 0xFF);
            this.patch = (int) ((this.rawValue >> 12) & 0x7FFF);
            this.build = (int) ((this.rawValue >> 27) & 0x1F);

            this.versionName = StringHelper.appendStringInt(StringHelper.buildVersionString(this.major, ".", this.minor, ".", this.patch), ".", this.build);
        } else {
            this.major = (int) this.rawValue;
            this.minor = 0;
            this.patch = 0;
            this.build = 0;

            this.versionName = String.valueOf(this.rawValue);
        }
    }

    public final void decodeVersionBytes(boolean isPre) {
        if (isPre) {
            this.major = (int) (this.rawValue & 0xFF);
            this.minor = (int) ((this.rawValue >> 8) & 0xFF);
            this.patch = (int) ((this.rawValue >> 16) & 0xFF);
            this.build = (int) ((this.rawValue >> 24) & 0xFF);

            this.versionName = StringHelper.appendStringInt(StringHelper.buildVersionString(this.major, ".", this.minor, ".", this.patch), ".", this.build);
        } else {
            this.major = (int) this.rawValue;
            this.minor = 0;
            this.patch = 0;
            this.build = 0;

            this.versionName = String.valueOf(this.rawValue);
        }
    }

    public final void decodeVersionCode(int model) {
        if (model == 0x205) {
            this.major = (int) ((this.rawValue >> 24) & 0xFF);
            this.minor = (int) ((this.rawValue >> 16) & 0xFF);
            this.patch = (int) ((this.rawValue >> 8) & 0xFF);
            this.build = (int) (this.rawValue & 0xFF);

            this.versionName = String.format(Locale.US, "%d.%d.%d.%d", this.major, this.minor, this.patch, this.build);
        } else if (model == 0x206) {
            // Takes the two top bytes, a 16-bit patch and the low 32 bits as build, which the int
            // cast reads as a signed value.
            this.major = (int) ((this.rawValue >> 56) & 0xFF);
            this.minor = (int) ((this.rawValue >> 48) & 0xFF);
            this.patch = (int) ((this.rawValue >> 32) & 0xFFFF);
            this.build = (int) (this.rawValue & 0xFFFFFFFFL);

            this.versionName = String.format(Locale.US, "%d.%d.%d.%d", this.major, this.minor, this.patch, this.build);
        } else {
            this.major = (int) this.rawValue;
            this.minor = 0;
            this.patch = 0;
            this.build = 0;

            this.versionName = String.valueOf(this.rawValue);
        }
    }
}
