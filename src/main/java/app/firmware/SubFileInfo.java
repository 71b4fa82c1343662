/*
 * Describes one firmware sub-file: IC type, bit position, bank layout, addresses, sizes, flags and
 * the path it is read from. loadFor picks an id value according to compression and resolves it
 * through ImageQuery. It then opens the data through a Context or from the file path, copying
 * extraData, flags and sort onto the resulting image. matchesFilter decides from the IC type and
 * bit number whether the entry applies. toSelector maps the entry to a FormatLookup.
 */
package app.firmware;

import image.FirmwareImage;
import lookup.FormatLookup;

import android.content.Context;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;
import log.Logger2;

/**
 * 固件资源信息
 */
public final class SubFileInfo{
    public int icType;
    public int bitNumber;
    public int bankSize;
    public int sort;
    public int binId;
    public int imageId;
    public long startAddr;
    public long downloadAddr;
    public long size;
    public long unpackedSize;
    public byte[] extraData;
    public int flags;

    public boolean compressed;
    public int pageIndex;
    public String path;

    public String title;


    public final FirmwareImage loadFor(ImageQuery input) {
        // Compressed entries take the query's compressed value and others its plain value. The
        // chosen value and icType go to ImageQuery.resolve to get the id.
        int value = compressed
                ?input.compressedValue
                :input.plainValue;
        int type = icType;

        // source 为 1 时通过 Context 打开，否则从文件路径打开
        return input.source == 1
                ?openFromResource(input.context,icType,ImageQuery.resolve(type,value))
                :openFromFile(type,ImageQuery.resolve(type,value));
    }

    public final boolean matchesFilter(ImageQuery input) {
        int icType = this.icType;
        int bitNumber = this.bitNumber;

        // Accepted bits by IC type: 10 and 11 take 24 to 32, 15 takes 120 to 127, and 5, 9 and 12
        // take 14 or 15. Any type not listed here is rejected.
        if (icType == 11) {
            return bitNumber == 24 ||bitNumber == 25 ||bitNumber == 26 ||bitNumber == 27 ||bitNumber == 28 ||bitNumber == 29 ||bitNumber == 30 ||bitNumber == 31 ||bitNumber == 32;
        }else if (icType == 10) {
            return bitNumber == 24 ||bitNumber == 25 ||bitNumber == 26 ||bitNumber == 27 ||bitNumber == 28 ||bitNumber == 29 ||bitNumber == 30 ||bitNumber == 31 ||bitNumber == 32;
        }else if (icType == 15) {
            return bitNumber == 127 ||bitNumber == 126 ||bitNumber == 125 ||bitNumber == 124 ||bitNumber == 123 ||bitNumber == 122 ||bitNumber == 121 ||bitNumber == 120;
        }else if ((icType == 5) || (icType == 9) || (icType == 12)) {
            return bitNumber == 14 || bitNumber == 15;
        } else if (icType == 17) {
            return  (bitNumber == 24 ||bitNumber == 25 ||bitNumber == 26 ||bitNumber == 27 ||bitNumber == 28 ||bitNumber == 29 ||bitNumber == 30 ||bitNumber == 31 ||bitNumber == 32)
                    || (((input!=null?input.icType:0x00)==0x14 || (input!=null?input.icType:0x00)==0x16)&&(bitNumber!=14));
        } else if (icType == 19) {
            return ((input!=null?input.icType:0x00)==0x14 || (input!=null?input.icType:0x00)==0x16)&&(bitNumber!=14);
        }
        return false;
    }

    public final FirmwareImage openFromResource(Context context, int type, int id) {
        try {
            FirmwareImage image = FirmwareImage.openResource(context,type,path,startAddr,size,id,compressed);
            // A null image falls through to return null, just like a thrown exception, which is
            // only logged.
            if (image != null) {
                image.extraData = extraData;
                image.flags = flags;
                image.sort = sort;
                return image;
            }
        } catch (Exception e) {
            Logger2.info(e.toString());
        }
        return null;
    }

    public final FirmwareImage openFromFile(int type, int id) {
        try {
            FirmwareImage image = FirmwareImage.openStream(type,new FileInputStream(path),startAddr,size,id,compressed);
            if (image != null) {
                image.extraData = extraData;
                image.flags = flags;
                image.sort = sort;
                return image;
            }
        } catch (Exception e) {
            Logger2.info(e.toString());
        }
        return null;
    }

    public final FormatLookup toSelector() {
        int bitInBank = getBitInBank();
        // IC types up to 3 select by bank bit. Other types select by binId unless it is -1, and
        // then by imageId.
        return icType<=3
                ?FormatLookup.fromBank(icType,bitInBank)
                :binId!=-1
                ?FormatLookup.fromBinId(icType,binId,bitInBank)
                :FormatLookup.fromImageId(icType,imageId);
    }

    public final int getBitInBank() {
        int bitNumber = this.bitNumber;
        int bankSize = this.bankSize;

        // A zero bank size means no banking and avoids division by zero; for example, bitNumber 37
        // with bankSize 16 gives bit 5.
        return bankSize==0
                ?bitNumber
                :bitNumber%bankSize;
    }

    @Override
    public final String toString() {
        // The bank shown is bitNumber / bankSize, so the same example gives 37 / 16 = bank 2.
        return String.format(Locale.US,
                "SubFileInfo: icType=0x%02X, bitNumber=%d/%d, bank=%d, sort=%d, binId=0x%04X, imageId=0x%04X, startAddr=%d, downloadAddr=(0x%016X)%d, size=(0x%016X)%d, compressed=%b",
                icType, bitNumber, bankSize, bankSize==0?0:bitNumber/bankSize, sort,binId,imageId  ,startAddr,downloadAddr,downloadAddr,size,size,compressed
        );
    }
}
