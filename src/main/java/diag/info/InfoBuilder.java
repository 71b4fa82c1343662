/*
 * Turns raw firmware version data, set into public fields, into a DeviceVersion. build() first
 * picks a numeric format code from icType, mode, subType, binId and protocolVersion. For icType 14
 * to 16 it takes the code from a FormatLookup entry instead. It then uses that code to split
 * rawValue into major, minor, patch and build and to form a version name. Callers fill the fields
 * and then call build(); the fields are only read, so one builder can be reused.
 */
package diag.info;

import lookup.FormatLookup;

import log.Logger2;

import java.util.Locale;

public final class InfoBuilder {
    public int protocolVersion;
    public int icType;
    public int subType;
    public int binId;
    public long rawValue;
    /**
     * Chooses the path in build(): 1 picks the code from subType, 0 and 2 pick it from binId, and
     * 3 only performs a lookup; any other value leaves formatCode at 0 with no lookup.
     */
    public int mode = 0;
    /**
     * Copied unchanged into the result.
     */
    public String label = "";

	/**
	 * The result always gets the input fields; status stays 0 only when rawValue is a sentinel.
	 * The version parts come either from the branches below or from DeviceVersion's own decode
	 * methods.
	 */
	public final DeviceVersion build() {
		int protocolVersion = this.protocolVersion;
		int icType = this.icType;
		int subType = this.subType;
		int binId = this.binId;
		long rawValue = this.rawValue;
		int mode = this.mode;
		String label = this.label;
	    DeviceVersion formatedVersion = new DeviceVersion();
	    formatedVersion.status = 0;
	    formatedVersion.protocolVersion = protocolVersion;
	    formatedVersion.icType = icType;
	    formatedVersion.subType = subType;
	    formatedVersion.binId = binId;
	    formatedVersion.rawValue = rawValue;
	    formatedVersion.formatCode = 0;
	    formatedVersion.mode = mode;
	    formatedVersion.label = label;
	    FormatLookup formatLookup = null;
	    // icType 14, 15 and 16 skip code selection entirely and depend on the image lookup for
	    // formatCode.
	    if (icType != 14 && icType != 15 && icType != 16) {
	      if (mode == 1) {
	    	  int formatCode;
	         // icType 3 or lower, negatives included, always gives 7 whatever the subType.
	         if (icType <= 3) {
	            formatCode = 7;
	         } else if (icType != 5 && icType != 9 && icType != 12) {
	            // For example, subType 6 or 7 gives 515 and subType 8 gives 514; unlisted subTypes
	            // fall back to 1.
	            switch(subType) {
	            case 0:
	            case 1:
	            case 9:
	            	formatCode = 2;
	            	break;
	               
	            case 3:
	            case 4:
	            	formatCode = 3;
	            	break;
	               
	            case 5:
	            	formatCode = 5;
	            	break;
	               
	            case 6:
	            case 7:
	            	formatCode = 515;
	            	break;
	               
	            case 8:
	            	formatCode = 514;
	            	break;
	               
	            default:
	            	formatCode = 1;
	            }
	         } else {
	            // icType 5, 9 and 12 only tell subType 2 (code 2) from everything else (code 3).
	            if (subType == 2) {
	            	formatCode = 2;
	            } else {
	            	formatCode = 3;
	            }
	         }

	         formatedVersion.formatCode = formatCode;
	         // In this path the lookup supplies only formatName; the code chosen above is kept
	         // even when an entry is found.
	         formatLookup = FormatLookup.findByType(icType, subType);
	      } else if (mode != 2 && mode != 0) {
	         if (mode == 3) {
	            formatLookup = FormatLookup.findByTypeAndImage(icType, binId, subType);
	         }
	      } else {
	    	  int formatCode = 0;
	         // A protocolVersion of 3 or more gives 518 for every icType; 518 later reaches
	         // decodeVersionCode.
	         if (protocolVersion >= 3) {
	        	 formatCode = 518;
	         } else {
	            if (icType <= 3) {
	            	formatCode = 7;
	            } else if (icType != 5 && icType != 9 && icType != 12) {
	               // Example: binId 1040 gives 516 when protocolVersion is 2 and 514 when it is 1
	               // or lower.
	               switch(binId) {
	               case 519:
	            	   formatCode = 3;
	            	   break;
	               
	            	   case 520:
	            	   formatCode = 2;
	            	   break;
	               
	               case 512:
	               case 513:
	               case 514:
	            	   formatCode = 3;
	            	   break;
	               
	               case 768:
	            	   formatCode = 5;
	            	   break;
	               
	               case 1024:
	            	   formatCode = 2;
	            	   break;
	               
	               case 1040:
	            	  
	            	   if (protocolVersion >= 2) {
	            		   formatCode = 516;
	            	   } else {
	            		   formatCode = 514;
	            	   }
	               
	            	   break;
	               case 1280:
	               case 1538:
	            	   formatCode = 515;
	            	   break;
	               
	               case 1792:
	               case 2560:
	               case 2561:
	            	   formatCode = 3;
	            	   break;
	               
	               default:
	            	   formatCode = 1;
	            }
	            } else if (binId == 512) {
	            	formatCode = 3;
	            } else if (binId == 768) {
	            	formatCode = 3;
	            } else if (binId == 1792) {
	            	formatCode = 3;
	            } else if (binId == 2048) {
	            	formatCode = 516;
	            } else {
	            	formatCode = 3;
	            }

	            // Logged only when protocolVersion is below 3, since the 518 branch skips this
	            // block.
	            Logger2.debug(String.format(Locale.US, "icType=0x%02X, binId=0x%04X, format=%d", Integer.valueOf(icType),
	                    Integer.valueOf(binId), Integer.valueOf(formatCode)));
	         }

	         formatedVersion.formatCode = formatCode;
	         formatLookup = FormatLookup.findByTypeAndImage(formatedVersion.icType, binId, subType);
	      }
	   } else {
	      // When no entry exists, formatCode stays 0 and the value is later decoded by
	      // decodeVersionCode(0).
	      formatLookup = FormatLookup.findByImage(icType, binId);
	      if (formatLookup != null) {
	         formatedVersion.formatCode = formatLookup.formatCode;
	         formatedVersion.formatName = formatLookup.name;
	      }
	   }

	   String versionName;
	   // A missing entry is only logged as a warning; decoding still goes ahead with the current
	   // formatCode.
	   if (formatLookup != null) {
	      Logger2.debug(formatLookup.toString());
	      formatedVersion.formatName = formatLookup.name;
	   } else {
	      Logger2.warn(String.format("icType=0x%02X, binId=0x%04X not supported", Integer.valueOf(formatedVersion.icType),
	              Integer.valueOf(binId)));
	   }

	   int formatCode = formatedVersion.formatCode;
	   boolean hasProtocol;
	   // Passed to the DeviceVersion decode methods so they can pick between plain and split
	   // layouts.
	   if (protocolVersion > 0) {
		   hasProtocol = true;
	   } else {
		   hasProtocol = false;
	   }
	   if (4294967295L == rawValue || -1L == rawValue) {
	      formatedVersion.status = 0;
	      formatedVersion.major = 0;
	      formatedVersion.minor = 0;
	      formatedVersion.patch = 0;
	      formatedVersion.build = 0;
	      versionName = String.format(Locale.US, "0.0.0.0");
	      formatedVersion.versionName = versionName;
	   } else {
	      // Every other rawValue, including 0, counts as a present version.
	      formatedVersion.status = 1;
	      if (formatCode == 1) {
	      formatedVersion.decodeVersionBytes(hasProtocol);
	      } else if (formatCode == 2) {
	         // Without a protocol version the whole value becomes major; (int) keeps only the low
	         // 32 bits, while the name prints the full long.
	         if (protocolVersion <= 0) {
	            formatedVersion.major = (int) rawValue;
	            formatedVersion.minor = 0;
	            formatedVersion.patch = 0;
	            formatedVersion.build = 0;
	            versionName = String.valueOf(rawValue);
	            formatedVersion.versionName = versionName;
	         } else {
	            formatedVersion.major = (int)(255L & rawValue >> 24);
	            formatedVersion.minor = (int)(255L & rawValue >> 16);
	            formatedVersion.patch = (int)(255L & rawValue >> 8);
	            formatedVersion.build = (int)(255L & rawValue);
	            versionName = String.format(Locale.US, "%d.%d.%d.%d", formatedVersion.major, formatedVersion.minor, formatedVersion.patch, formatedVersion.build);
	            formatedVersion.versionName = versionName;
	         }
	      } else if (formatCode == 3) {
	         // Code 3 is decoded by DeviceVersion's bit-field method, not here.
	         formatedVersion.decodeVersionBits(hasProtocol);
	      } else if (formatCode == 5) {
	         if (protocolVersion <= 0) {
	            formatedVersion.major = (int) rawValue;
	            formatedVersion.minor = 0;
	            formatedVersion.patch = 0;
	            formatedVersion.build = 0;
	            versionName = String.valueOf(rawValue);
	            formatedVersion.versionName = versionName;
	         } else {
	            formatedVersion.major = (int)(15L & rawValue);
	            formatedVersion.minor = (int)(255L & rawValue >> 4);
	            formatedVersion.patch = (int)(511L & rawValue >> 12);
	            formatedVersion.build = (int)(2047L & rawValue >> 21);
	            versionName = String.format(Locale.US, "%d.%d.%d.%d", formatedVersion.major, formatedVersion.minor, formatedVersion.patch, formatedVersion.build);
	            formatedVersion.versionName = versionName;
	         }
	      } else if (formatCode != 515) {
	         // Codes 4 and 7 always treat the value as one plain number, whatever protocolVersion
	         // is.
	         if (formatCode == 4) {
	            formatedVersion.major = (int) rawValue;
	            formatedVersion.minor = 0;
	            formatedVersion.patch = 0;
	            formatedVersion.build = 0;
	            versionName = String.valueOf(rawValue);
	            formatedVersion.versionName = versionName;
	         } else if (formatCode == 7) {
	            formatedVersion.major = (int) rawValue;
	            formatedVersion.minor = 0;
	            formatedVersion.patch = 0;
	            formatedVersion.build = 0;
	            versionName = String.valueOf(rawValue);
	            formatedVersion.versionName = versionName;
	         } else if (formatCode == 514) {
	            if (protocolVersion <= 0) {
	               formatedVersion.major = (int) rawValue;
	               formatedVersion.minor = 0;
	               formatedVersion.patch = 0;
	               formatedVersion.build = 0;
	               versionName = String.valueOf(rawValue);
	               formatedVersion.versionName = versionName;
	            } else {
	               formatedVersion.major = (int)(255L & rawValue >> 8);
	               formatedVersion.minor = (int)(255L & rawValue);
	               formatedVersion.patch = (int)(255L & rawValue >> 24);
	               formatedVersion.build = (int)(255L & rawValue >> 16);
	               versionName = String.format(Locale.US, "%d.%d.%d.%d", formatedVersion.major, formatedVersion.minor, formatedVersion.patch, formatedVersion.build);
	               formatedVersion.versionName = versionName;
	            }
	         } else if (formatCode == 516) {
		            // Same byte split as code 2, but applied even when protocolVersion is 0 or
		            // less.
		            formatedVersion.major = (int)(255L & rawValue >> 24);
		            formatedVersion.minor = (int)(255L & rawValue >> 16);
		            formatedVersion.patch = (int)(255L & rawValue >> 8);
		            formatedVersion.build = (int)(255L & rawValue);
		            versionName = String.format(Locale.US, "%d.%d.%d.%d", formatedVersion.major, formatedVersion.minor, formatedVersion.patch, formatedVersion.build);
		            formatedVersion.versionName = versionName;
	         } else {
	        	 // Any other code, including 0 and 518, is decoded by decodeVersionCode.
	        	 formatedVersion.decodeVersionCode(formatCode);
	         }
	      } else if (protocolVersion <= 0) {
	         // This branch handles code 515: plain number without a protocol version, big-endian
	         // bytes with one.
	         formatedVersion.major = (int) rawValue;
	         formatedVersion.minor = 0;
	         formatedVersion.patch = 0;
	         formatedVersion.build = 0;
	         versionName = String.valueOf(rawValue);
	         formatedVersion.versionName = versionName;
	      } else {
	         formatedVersion.major = (int)(255L & rawValue >> 24);
	         formatedVersion.minor = (int)(255L & rawValue >> 16);
	         formatedVersion.patch = (int)(255L & rawValue >> 8);
	         formatedVersion.build = (int)(255L & rawValue);
	         versionName = String.format(Locale.US, "%d.%d.%d.%d", formatedVersion.major, formatedVersion.minor, formatedVersion.patch, formatedVersion.build);
	         formatedVersion.versionName = versionName;
	      }
	   }

	   return formatedVersion;
	}
}
