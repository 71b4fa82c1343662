/*
 * Holds a profile as a set of mostly string fields that fastjson converts to and from JSON:
 * fromJSON parses one, and toString writes one with null fields kept. Most setters compare the new
 * value with the old one and raise a sticky changed flag, which only setChanged clears, so a
 * caller can set many fields and then check isChanged once before saving. upgrade merges one
 * profile into another: deviceID, serialNo and model are always taken from the source, and most
 * other fields are filled only where the target's are blank. A favourites array of Bluetooth
 * devices, matched by mac, is kept beside a separate last-device entry, and the add, rename and
 * remove methods keep the two in step.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import app.hotspot.ApInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class UserProfile implements Serializable {
    /**
     * The three accepted spellings of unit; setUnit and upgrade store whatever string they are
     * given without checking it against these.
     */
    public static final String UNIT_AMERICAN = "American";
    public static final String UNIT_BRITISH = "British";
    public static final String UNIT_METRIC = "Metric";
    private String serialNo;
    private String deviceID;
    private String culture;
    private String unit;
    private String model;
    private String company;
    private String address;
    private String website;
    private String tel;
    private String fax;
    private String email;
    private String contacts;
    private String logo1;
    private String logo2;
    private String license1;
    private String license2;
    private String license3;
    private String remarks;
    private String nickName;
    private String AutoScannerVIN;
    private String OBNELIXVersion;
    private String CFG;
    private String CheckBluetooth;
    private String preCulture;
    private String accountName;
    /**
     * Starts as an empty string rather than null. TextUtils.isEmpty treats both the same, so
     * upgrade still fills it from the source.
     */
    private String vciSerialNo = "";
    private ApInfo bocshResponse;
    private boolean autoDownloadAndInstallAvailableNewPackages;
    /**
     * Tri-state: null means not set, which upgrade relies on when it fills only a null value.
     * Because the field is public, writing it directly skips the changed tracking in
     * setDieselHybrid.
     */
    public Boolean dieselHybrid;
    /**
     * A profile built by the constructor starts at 1 here.
     */
    private int NetworkCardNumbers = 1;
    /**
     * When set through setLastBluetoothDevice, this is its own object holding copies of mac and
     * name, not one of the favourites entries. After a removal it can instead point at an entry in
     * the array.
     */
    private FavouriteBluetoothDevice lastBluetoothDevice;
    /**
     * fastjson skips this field when parsing, so a profile from fromJSON has null favourites even
     * if the JSON lists some. The field is still written out by toString.
     */
    @JSONField(deserialize = false)
    private FavouriteBluetoothDevice[] favouriteBluetoothDevices;
    /**
     * Never read from or written to JSON, so a parsed profile starts with false. Once true, the
     * setters stop recomputing it, so it stays true until setChanged(false) is called.
     */
    @JSONField(deserialize = false, serialize = false)
    private boolean changed;
    /**
     * Static, so one value is shared by every profile instance and by every caller of the two
     * static accessors below.
     */
    @JSONField(deserialize = false, serialize = false)
    private static int mExpertTypeTemp;

    public UserProfile() {
    }

    /**
     * Returns null for a null or empty string and for any parse failure (after printing the stack
     * trace), so callers must null-check the result. The favourites array is never filled from the
     * JSON.
     */
    public static UserProfile fromJSON(String json) {
        try {
            return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, UserProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getExpertTypeTemp() {
        return mExpertTypeTemp;
    }

    public static void setExpertTypeTemp(int mExpertTypeTemp) {
        UserProfile.mExpertTypeTemp = mExpertTypeTemp;
    }

    /**
     * Merges source into target in place and returns whether any field was assigned. If either
     * argument is null it returns false and nothing changes. The fax, logo, licence, remarks, CFG,
     * CheckBluetooth, preCulture, NetworkCardNumbers, auto-download and Bluetooth fields are not
     * touched.
     */
    public static boolean upgrade(UserProfile source, UserProfile target) {
        if (source != null && target != null) {
            boolean modified = false;
            // For deviceID, serialNo and model the source always wins. A differing value in the
            // target is overwritten, even by null. For example, target "A1" and source "B2" give
            // target "B2", with modified set to true.
            if (TextUtils.isEmpty(target.deviceID) || !target.deviceID.equals(source.deviceID)) {
                target.deviceID = source.deviceID;
                modified = true;
            }

            if (TextUtils.isEmpty(target.serialNo) || !target.serialNo.equals(source.serialNo)) {
                target.serialNo = source.serialNo;
                modified = true;
            }

            // From here on, fields are filled only when the target's value is blank. If the
            // target's culture is "" and the source's is null, culture becomes null and modified
            // is still true, so true does not promise a visible difference.
            if (TextUtils.isEmpty(target.culture)) {
                target.culture = source.culture;
                modified = true;
            }

            if (TextUtils.isEmpty(target.unit)) {
                target.unit = source.unit;
                modified = true;
            }

            if (TextUtils.isEmpty(target.model) || !target.model.equals(source.model)) {
                target.model = source.model;
                modified = true;
            }

            if (TextUtils.isEmpty(target.company)) {
                target.company = source.company;
                modified = true;
            }

            if (TextUtils.isEmpty(target.address)) {
                target.address = source.address;
                modified = true;
            }

            if (TextUtils.isEmpty(target.website)) {
                target.website = source.website;
                modified = true;
            }

            if (TextUtils.isEmpty(target.tel)) {
                target.tel = source.tel;
                modified = true;
            }

            if (TextUtils.isEmpty(target.email)) {
                target.email = source.email;
                modified = true;
            }

            if (TextUtils.isEmpty(target.contacts)) {
                target.contacts = source.contacts;
                modified = true;
            }

            if (TextUtils.isEmpty(target.nickName)) {
                target.nickName = source.nickName;
                modified = true;
            }

            if (TextUtils.isEmpty(target.accountName)) {
                target.accountName = source.accountName;
                modified = true;
            }

            if (TextUtils.isEmpty(target.AutoScannerVIN)) {
                target.AutoScannerVIN = source.AutoScannerVIN;
                modified = true;
            }

            if (TextUtils.isEmpty(target.OBNELIXVersion)) {
                target.OBNELIXVersion = source.OBNELIXVersion;
                modified = true;
            }

            if (TextUtils.isEmpty(target.vciSerialNo)) {
                target.vciSerialNo = source.vciSerialNo;
                modified = true;
            }

            if (target.dieselHybrid == null) {
                target.dieselHybrid = source.dieselHybrid;
                modified = true;
            }

            if (target.bocshResponse == null) {
                target.bocshResponse = source.bocshResponse;
                modified = true;
            }

            // The target's changed flag is not set by this method. Callers must use the return
            // value to decide whether to persist the target.
            return modified;
        } else {
            return false;
        }
    }

    /**
     * Appends the device unless an entry with the same mac already exists. A null argument or a
     * duplicate mac leaves the profile and its changed flag untouched.
     */
    public void addFavouriteBluetoothDevice(FavouriteBluetoothDevice _device) {
        if (_device == null) return;
        if (this.favouriteBluetoothDevices == null || this.favouriteBluetoothDevices.length == 0) {
            this.favouriteBluetoothDevices = new FavouriteBluetoothDevice[1];
            this.favouriteBluetoothDevices[0] = _device;
            this.changed = true;
        } else {
            FavouriteBluetoothDevice device = null;

            int i;
            // Matching calls equals on each stored entry's mac, so every stored entry needs a
            // non-null mac.
            for (i = 0; i < this.favouriteBluetoothDevices.length; ++i) {
                if (this.favouriteBluetoothDevices[i].mac.equals(_device.mac)) {
                    device = this.favouriteBluetoothDevices[i];
                    break;
                }
            }

            if (device == null) {
                // The array grows by exactly one through a full copy. With 2 entries, a new array
                // of length 3 is built, and the new device goes to index 2, keeping insertion
                // order.
                FavouriteBluetoothDevice[] devices = new FavouriteBluetoothDevice[this.favouriteBluetoothDevices.length + 1];

                for (i = 0; i < this.favouriteBluetoothDevices.length; ++i) {
                    devices[i] = this.favouriteBluetoothDevices[i];
                }

                devices[devices.length - 1] = _device;
                this.favouriteBluetoothDevices = devices;
                this.changed = true;
            }
        }

    }

    /**
     * Renames the first entry whose name equals _name. It returns false when either name is empty,
     * the list is empty, or no entry matches. The mac is never changed.
     */
    public boolean changeFavouriteBluetoothDeviceName(String _name, String _newName) {
        if (TextUtils.isEmpty(_name)) {
            return false;
        } else if (TextUtils.isEmpty(_newName)) {
            return false;
        } else if (this.favouriteBluetoothDevices != null && this.favouriteBluetoothDevices.length != 0) {
            FavouriteBluetoothDevice device = null;

            for (int i = 0; i < this.favouriteBluetoothDevices.length; ++i) {
                if (this.favouriteBluetoothDevices[i].name.equals(_name)) {
                    device = this.favouriteBluetoothDevices[i];
                    break;
                }
            }

            if (device != null) {
                device.name = _newName;
                // The last device is normally a separate copy, so its name is updated too when its
                // mac matches. Without this, the two would show different names for the same mac.
                if (this.lastBluetoothDevice != null && this.lastBluetoothDevice.mac.equals(device.mac)) {
                    this.lastBluetoothDevice.name = _newName;
                }
                this.changed = true;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when any entry has this mac. Returns false for an empty mac or an empty or null
     * list.
     */
    public boolean existsFavouriteBluetoothDeviceByMac(String _mac) {
        if (TextUtils.isEmpty(_mac)) {
            return false;
        } else if (this.favouriteBluetoothDevices != null && this.favouriteBluetoothDevices.length != 0) {
            FavouriteBluetoothDevice device = null;

            for (int i = 0; i < this.favouriteBluetoothDevices.length; ++i) {
                if (this.favouriteBluetoothDevices[i].mac.equals(_mac)) {
                    device = this.favouriteBluetoothDevices[i];
                    break;
                }
            }

            return device != null;
        } else {
            return false;
        }
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getAddress() {
        return this.address;
    }

    public String getAutoScannerVIN() {
        return this.AutoScannerVIN;
    }

    public ApInfo getBocshResponse() {
        return bocshResponse;
    }

    public String getCFG() {
        return this.CFG;
    }

    public String getCheckBluetooth() {
        return this.CheckBluetooth;
    }

    public String getCompany() {
        return this.company;
    }

    public String getContacts() {
        return this.contacts;
    }

    public String getCulture() {
        return this.culture;
    }

    public String getDeviceID() {
        return this.deviceID;
    }

    public Boolean getDieselHybrid() {
        return this.dieselHybrid;
    }

    public String getEmail() {
        return this.email;
    }

    public FavouriteBluetoothDevice[] getFavouriteBluetoothDevices() {
        return this.favouriteBluetoothDevices;
    }

    public String getFax() {
        return this.fax;
    }

    public FavouriteBluetoothDevice getLastBluetoothDevice() {
        return this.lastBluetoothDevice;
    }

    public String getLicense1() {
        return this.license1;
    }

    public String getLicense2() {
        return this.license2;
    }

    public String getLicense3() {
        return this.license3;
    }

    public String getLogo1() {
        return this.logo1;
    }

    public String getLogo2() {
        return this.logo2;
    }

    public String getModel() {
        return this.model;
    }

    public int getNetworkCardNumbers() {
        return this.NetworkCardNumbers;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getPreCulture() {
        return this.preCulture;
    }

    public String getRemarks() {
        return this.remarks;
    }

    public String getSerialNo() {
        return this.serialNo;
    }

    public String getTel() {
        return this.tel;
    }

    public String getUnit() {
        return this.unit;
    }

    public String getOBNELIXVersion() {
        return this.OBNELIXVersion;
    }

    public String getVciSerialNo() {
        return this.vciSerialNo;
    }

    public String getWebsite() {
        return this.website;
    }

    public boolean isAutoDownloadAndInstallAvailableNewPackages() {
        return this.autoDownloadAndInstallAvailableNewPackages;
    }

    public boolean isChanged() {
        return this.changed;
    }

    /**
     * The loop has no break, so every entry with this mac is dropped, and the survivors keep their
     * order in a new array. It returns false, leaving the array and the flag alone, when nothing
     * matched.
     */
    public boolean removeFavouriteBluetoothDeviceByMac(String _mac) {
        if (TextUtils.isEmpty(_mac)) {
            return false;
        } else if (this.favouriteBluetoothDevices != null && this.favouriteBluetoothDevices.length != 0) {
            FavouriteBluetoothDevice device = null;
            ArrayList<FavouriteBluetoothDevice> array = new ArrayList<>();

            int i;
            for (i = 0; i < this.favouriteBluetoothDevices.length; ++i) {
                if (this.favouriteBluetoothDevices[i].mac.equals(_mac)) {
                    device = this.favouriteBluetoothDevices[i];
                } else {
                    array.add(this.favouriteBluetoothDevices[i]);
                }
            }

            if (device != null) {
                this.favouriteBluetoothDevices = array.toArray(new FavouriteBluetoothDevice[0]);
                // If the removed mac was the last device, the last device becomes the first
                // remaining entry itself, not a copy, or null when the list is now empty. For
                // example, with [A, B, C] and last = B's mac, removing B leaves [A, C], and last
                // points at A's object.
                if (this.lastBluetoothDevice != null && this.lastBluetoothDevice.mac.equals(device.mac)) {
                    this.lastBluetoothDevice = null;
                    if (array.size() > 0) {
                        this.lastBluetoothDevice = array.get(0);
                    }
                }

                array.clear();
                this.changed = true;
                return true;
            } else {
                array.clear();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true if at least one entry had this name, and then all of them are removed.
     */
    public boolean removeFavouriteBluetoothDeviceByName(String _name) {
        if (TextUtils.isEmpty(_name)) {
            return false;
        } else if (this.favouriteBluetoothDevices != null && this.favouriteBluetoothDevices.length != 0) {
            FavouriteBluetoothDevice device = null;
            ArrayList<FavouriteBluetoothDevice> array = new ArrayList<>();

            int i;
            // There is no break, so every entry with this name is removed. device ends up as a
            // match sharing the last device's mac if there is one, else the last match.
            for (i = 0; i < this.favouriteBluetoothDevices.length; ++i) {
                if (this.favouriteBluetoothDevices[i].name.equals(_name)) {
                    if (device == null || this.lastBluetoothDevice == null || !this.lastBluetoothDevice.mac.equals(device.mac)) {
                        device = this.favouriteBluetoothDevices[i];
                    }
                } else {
                    array.add(this.favouriteBluetoothDevices[i]);
                }
            }

            if (device != null) {
                this.favouriteBluetoothDevices = array.toArray(new FavouriteBluetoothDevice[0]);
                // Uses the same fallback as removal by mac: the last device becomes the first
                // surviving entry, or null if none are left.
                if (this.lastBluetoothDevice != null && this.lastBluetoothDevice.mac.equals(device.mac)) {
                    this.lastBluetoothDevice = null;
                    if (array.size() > 0) {
                        this.lastBluetoothDevice = array.get(0);
                    }
                }

                array.clear();
                this.changed = true;
                return true;
            } else {
                array.clear();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Marks changed only when the count actually differs. Setting the same number again leaves the
     * flag as it was.
     */
    public void seNetworkCardNumbers(int networkCardNumbers) {
        if (!this.changed) {
            this.changed = this.NetworkCardNumbers != networkCardNumbers;
        }
        this.NetworkCardNumbers = networkCardNumbers;
    }

    /**
     * Every tracked setter works this way: changed becomes true when the old and new values
     * differ, with null compared safely on both sides. For example, null to "x" sets it, "x" to
     * "x" does not, and "x" to null sets it. Once it is true, further calls never reset it.
     */
    public void setAccountName(String accountName) {
        if (!this.changed) {
            if (this.accountName != null) {
                this.changed = !this.accountName.equals(accountName);
            } else {
                this.changed = accountName != null;
            }
        }
        this.accountName = accountName;
    }

    public void setAddress(String address) {
        if (!this.changed) {
            if (this.address != null) {
                this.changed = !this.address.equals(address);
            } else {
                this.changed = address != null;
            }
        }
        this.address = address;
    }

    public void setAutoDownloadAndInstallAvailableNewPackages(boolean autoDownloadAndInstallAvailableNewPackages) {
        if (!this.changed) {
            this.changed = this.autoDownloadAndInstallAvailableNewPackages != autoDownloadAndInstallAvailableNewPackages;
        }
        this.autoDownloadAndInstallAvailableNewPackages = autoDownloadAndInstallAvailableNewPackages;
    }

    public void setAutoScannerVIN(String autoScannerVIN) {
        if (!this.changed) {
            if (this.AutoScannerVIN != null) {
                this.changed = !this.AutoScannerVIN.equals(autoScannerVIN);
            } else {
                this.changed = autoScannerVIN != null;
            }
        }
        this.AutoScannerVIN = autoScannerVIN;
    }

    /**
     * Replacing a stored response with null marks changed without serializing anything. A null
     * response replaced with a non-null one also marks it.
     */
    public void setBocshResponse(ApInfo bocshResponse) {
        if (!this.changed) {
            if (this.bocshResponse != null) {
                // compared by their JSON form, nulls included
                this.changed = bocshResponse == null
                        || !JSON.toJSONString(this.bocshResponse, SerializerFeature.WriteMapNullValue)
                        .equals(JSON.toJSONString(bocshResponse, SerializerFeature.WriteMapNullValue));
            } else {
                this.changed = bocshResponse != null;
            }
        }
        this.bocshResponse = bocshResponse;
    }

    public void setCFG(String cFG) {
        if (!this.changed) {
            if (this.CFG != null) {
                this.changed = !this.CFG.equals(cFG);
            } else {
                this.changed = cFG != null;
            }
        }
        this.CFG = cFG;
    }

    /**
     * The only way to clear the flag, typically after the profile has been saved. It can also
     * force the flag to true.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setCheckBluetooth(String checkBluetooth) {
        if (!this.changed) {
            if (this.CheckBluetooth != null) {
                this.changed = !this.CheckBluetooth.equals(checkBluetooth);
            } else {
                this.changed = checkBluetooth != null;
            }
        }
        this.CheckBluetooth = checkBluetooth;
    }

    public void setCompany(String company) {
        if (!this.changed) {
            if (this.company != null) {
                this.changed = !this.company.equals(company);
            } else {
                this.changed = company != null;
            }
        }
        this.company = company;
    }

    public void setContacts(String contacts) {
        if (!this.changed) {
            if (this.contacts != null) {
                this.changed = !this.contacts.equals(contacts);
            } else {
                this.changed = contacts != null;
            }
        }
        this.contacts = contacts;
    }

    public void setCulture(String culture) {
        if (!this.changed) {
            if (this.culture != null) {
                this.changed = !this.culture.equals(culture);
            } else {
                this.changed = culture != null;
            }
        }
        this.culture = culture;
    }

    public void setDeviceID(String deviceID) {
        if (!this.changed) {
            if (this.deviceID != null) {
                this.changed = !this.deviceID.equals(deviceID);
            } else {
                this.changed = deviceID != null;
            }
        }
        this.deviceID = deviceID;
    }

    /**
     * Boolean.equals compares the wrapped values, so setting TRUE over TRUE does not mark changed,
     * while TRUE over null does.
     */
    public void setDieselHybrid(Boolean dieselHybrid) {
        if (!this.changed) {
            if (this.dieselHybrid != null) {
                this.changed = !this.dieselHybrid.equals(dieselHybrid);
            } else {
                this.changed = dieselHybrid != null;
            }
        }
        this.dieselHybrid = dieselHybrid;
    }

    public void setEmail(String email) {
        if (!this.changed) {
            if (this.email != null) {
                this.changed = !this.email.equals(email);
            } else {
                this.changed = email != null;
            }
        }
        this.email = email;
    }

    /**
     * Stores the given array as it is and leaves the changed flag alone. Later adds and removals
     * replace the array with a new one instead of writing into it, but renaming writes into the
     * entries themselves.
     */
    public void setFavouriteBluetoothDevices(FavouriteBluetoothDevice[] favouriteBluetoothDevices) {
        this.favouriteBluetoothDevices = favouriteBluetoothDevices;
    }

    public void setFax(String fax) {
        if (!this.changed) {
            if (this.fax != null) {
                this.changed = !this.fax.equals(fax);
            } else {
                this.changed = fax != null;
            }
        }
        this.fax = fax;
    }

    /**
     * Change is judged by mac only, so passing the same mac with a new name updates the name
     * without marking changed. The current last device needs a non-null mac for this comparison.
     */
    public void setLastBluetoothDevice(FavouriteBluetoothDevice lastBluetoothDevice) {
        if (!this.changed) {
            if (this.lastBluetoothDevice != null) {
                this.changed = lastBluetoothDevice == null || !this.lastBluetoothDevice.mac.equals(lastBluetoothDevice.mac);
            } else {
                this.changed = lastBluetoothDevice != null;
            }
        }

        // The incoming mac and name are copied into an instance this profile owns, reusing the
        // existing one when present. Later edits to the argument therefore do not reach the
        // profile, while anyone holding the object from getLastBluetoothDevice sees the new
        // values.
        if (lastBluetoothDevice != null) {
            if (this.lastBluetoothDevice == null) {
                this.lastBluetoothDevice = new FavouriteBluetoothDevice();
            }

            this.lastBluetoothDevice.setMac(lastBluetoothDevice.getMac());
            this.lastBluetoothDevice.setName(lastBluetoothDevice.getName());
        } else {
            this.lastBluetoothDevice = null;
        }
    }

    /**
     * Looks up the first favourite with this mac and passes it to setLastBluetoothDevice, which
     * copies it. If the list is null or no entry matches, nothing changes.
     */
    public void setLastBluetoothDeviceByMac(String _mac) {
        if (this.favouriteBluetoothDevices != null) {
            FavouriteBluetoothDevice device = null;

            for (int i = 0; i < this.favouriteBluetoothDevices.length; ++i) {
                if (this.favouriteBluetoothDevices[i].mac.equals(_mac)) {
                    device = this.favouriteBluetoothDevices[i];
                    break;
                }
            }

            if (device != null) {
                this.setLastBluetoothDevice(device);
            }
        }
    }

    public void setLicense1(String license1) {
        if (!this.changed) {
            if (this.license1 != null) {
                this.changed = !this.license1.equals(license1);
            } else {
                this.changed = license1 != null;
            }
        }
        this.license1 = license1;
    }

    public void setLicense2(String license2) {
        if (!this.changed) {
            if (this.license2 != null) {
                this.changed = !this.license2.equals(license2);
            } else {
                this.changed = license2 != null;
            }
        }
        this.license2 = license2;
    }

    public void setLicense3(String license3) {
        if (!this.changed) {
            if (this.license3 != null) {
                this.changed = !this.license3.equals(license3);
            } else {
                this.changed = license3 != null;
            }
        }
        this.license3 = license3;
    }

    public void setLogo1(String logo1) {
        if (!this.changed) {
            if (this.logo1 != null) {
                this.changed = !this.logo1.equals(logo1);
            } else {
                this.changed = logo1 != null;
            }
        }
        this.logo1 = logo1;
    }

    public void setLogo2(String logo2) {
        if (!this.changed) {
            if (this.logo2 != null) {
                this.changed = !this.logo2.equals(logo2);
            } else {
                this.changed = logo2 != null;
            }
        }
        this.logo2 = logo2;
    }

    /**
     * Unlike most setters, this one and setVciSerialNo assign without updating the changed flag.
     */
    public void setModel(String model) {
        this.model = model;
    }

    public void setNickName(String nickName) {
        if (!this.changed) {
            if (this.nickName != null) {
                this.changed = !this.nickName.equals(nickName);
            } else {
                this.changed = nickName != null;
            }
        }
        this.nickName = nickName;
    }

    public void setPreCulture(String preCulture) {
        if (!this.changed) {
            if (this.preCulture != null) {
                this.changed = !this.preCulture.equals(preCulture);
            } else {
                this.changed = preCulture != null;
            }
        }
        this.preCulture = preCulture;
    }

    public void setRemarks(String remarks) {
        if (!this.changed) {
            if (this.remarks != null) {
                this.changed = !this.remarks.equals(remarks);
            } else {
                this.changed = remarks != null;
            }
        }
        this.remarks = remarks;
    }

    public void setSerialNo(String serialNo) {
        if (!this.changed) {
            if (this.serialNo != null) {
                this.changed = !this.serialNo.equals(serialNo);
            } else {
                this.changed = serialNo != null;
            }
        }
        this.serialNo = serialNo;
    }

    public void setTel(String tel) {
        if (!this.changed) {
            if (this.tel != null) {
                this.changed = !this.tel.equals(tel);
            } else {
                this.changed = tel != null;
            }
        }
        this.tel = tel;
    }

    public void setUnit(String unit) {
        if (!this.changed) {
            if (this.unit != null) {
                this.changed = !this.unit.equals(unit);
            } else {
                this.changed = unit != null;
            }
        }
        this.unit = unit;
    }

    public void setOBNELIXVersion(String obneLixVersion) {
        if (!this.changed) {
            if (this.OBNELIXVersion != null) {
                this.changed = !this.OBNELIXVersion.equals(obneLixVersion);
            } else {
                this.changed = obneLixVersion != null;
            }
        }
        this.OBNELIXVersion = obneLixVersion;
    }

    public void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    public void setWebsite(String website) {
        if (!this.changed) {
            if (this.website != null) {
                this.changed = !this.website.equals(website);
            } else {
                this.changed = website != null;
            }
        }
        this.website = website;
    }

    /**
     * Serializes this profile to a JSON string, null fields included.
     */
    @Override
    @androidx.annotation.NonNull
    public String toString() {
        // The changed flag is left out by its annotation. Favourites are written even though
        // fromJSON will not read them back.
        return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
    }

    /**
     * A plain holder of a mac and a name. The outer class treats mac as the identity for
     * duplicates, removal and last-device matching, and name as the key for renaming and removal
     * by name.
     */
    public static class FavouriteBluetoothDevice implements Serializable {
        private String mac;
        private String name;

        public FavouriteBluetoothDevice() {
        }

        public String getMac() {
            return this.mac;
        }

        public String getName() {
            return this.name;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
