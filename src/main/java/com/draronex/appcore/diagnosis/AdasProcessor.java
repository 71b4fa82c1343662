/*
 * Turns a dialog packet into a message with a title, text, images and a fixed set of buttons, and
 * relays the user's button press back. handleMessage stores the packet in request. For header
 * types 1 and 2, buildAndSend parses the body into the reused adasMessage, picks the buttons from
 * the packet's item count, serializes the message with fastjson and sends it with result code 30.
 * onUserInput later checks the pressed key against those buttons, writes it into the stored
 * request's selected index and sends that packet back, so handleMessage must have run first.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.AdasMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

public final class AdasProcessor
        extends BaseProcessor {

    /**
     * The last packet handled; onUserInput changes its selected index and sends it back as the
     * reply.
     */
    public FilePacket request;
    /**
     * Reused across packets and null until the first buildAndSend; onUserInput reads its buttons
     * to validate keys.
     */
    public AdasMessage adasMessage;

    @Override
    public final void onStart(int stopFlag) {
    }

    @Override
    public final void onStop(int stopFlag) {
    }

    @Override
    public final void handleMessage(DAVMServiceClient serviceClient, FilePacket packet, DAVMNotification notification) {
        this.request = packet;
        // Types 1 and 2 take the same path. Any other type sends nothing and leaves adasMessage as
        // it was, although request has already been replaced above.
        int appId = packet.getHeader().getFixedHeader().getType();
        switch (appId) {
            case 1: {
                buildAndSend(packet);
                break;
            }

            case 2:
                buildAndSend(packet);
                break;

            default:
                break;
        }
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket packet, DummyDAVMNotification notification) {
        // handleMessage reads neither the client nor the notification, so a dummy packet is
        // handled exactly like a real one.
        final DAVMServiceClient serviceClient = null;
        handleMessage(serviceClient, packet, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // When no buttons have been built, or the list is empty, only key 65532 gets past this
        // guard.
        if ((null == adasMessage
                || adasMessage.buttons == null
                || adasMessage.buttons.length == 0)
                && userInput.key != 65532) {
            return false;
        }
        final int userInputKey = userInput.key;
        // Key 65532 passes without a lookup; any other key must equal a shown button's key. For
        // example, after item count 4 (Yes 6, No 7), key 7 is sent and key 1 returns false.
        boolean valid = userInputKey == 65532;
        if (!valid) {
            DTCMessage.ButtonItem[] buttons = adasMessage.buttons;
            for (DTCMessage.ButtonItem button : buttons) {
                if (userInput.key == button.key) {
                    valid = true;
                    break;
                }
            }
        }

        if (valid) {
            // The reply is the stored request packet with the chosen key as its selected index.
            request.getHeader().getFixedHeader().setSelectedIndex(userInput.key);
            sendMessage(request);
        }

        return valid;
    }

    /**
     * Each call returns a new ButtonItem, so no two button arrays share an instance. The keys 10,
     * 12 and 2 from these factories are among the values onUserInput compares against.
     */
    public static DTCMessage.ButtonItem nextPageButton() {
        DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
        button.text = "R.text.NextPage";
        button.enabled = true;
        button.key = 10;
        return button;
    }

    public static DTCMessage.ButtonItem exitButton() {
        DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
        button.text = "R.text.Exit";
        button.enabled = true;
        button.key = 12;
        return button;
    }

    public static DTCMessage.ButtonItem cancelButton() {
        DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
        button.text = "R.text.Cancel";
        button.enabled = true;
        button.key = 2;
        return button;
    }

    /**
     * The body is read strictly in order: content title, content text, an image count byte, then a
     * url and a tips string for each image.
     */
    public final void buildAndSend(FilePacket packet) {
        // Images from the previous message are dropped before reparsing. Title and texts are
        // overwritten below, and buttons are replaced in the switch.
        if (null != adasMessage)
            adasMessage.images = null;
        else
            adasMessage = new AdasMessage();

        adasMessage.title = packet.getHeader().getTitle();
        // The item count only chooses the button set here; it does not limit how much of the body
        // is read.
        int buttonCount = DiagnosisUtils.getItemCount(packet);
        final ByteReader reader = new ByteReader();
        reader.data = packet.getBody();
        // Reading starts at the packet's body index, not at offset 0 of the body array.
        reader.position = packet.getBodyIndex();
        this.adasMessage.contentTitle = reader.readString("UTF-8");
        this.adasMessage.contentText = reader.readString("UTF-8");

        // A single byte gives the number of url/tips string pairs that follow; for example, 2
        // reads four strings.
        final byte imageCount = reader.readByte();
        this.adasMessage.images = new AdasMessage.PictureInfo[imageCount];

        for (int idx = 0; idx < imageCount; idx++) {
            final AdasMessage.PictureInfo info = new AdasMessage.PictureInfo();
            info.url = reader.readString("UTF-8");
            info.tips = reader.readString("UTF-8");
            this.adasMessage.images[idx] = info;
        }

        // the button set is selected by the item count of the packet
        switch (buttonCount) {
            // Keys carried by the buttons, which onUserInput accepts: OK 1, Cancel 2, Abort 3,
            // Retry 4, Ignore 5, Yes 6, No 7, NextPage 10, PrevPage 11, Exit 12.
            case 0: {
                DTCMessage.ButtonItem ok = new DTCMessage.ButtonItem();
                ok.text = "R.text.OK";
                ok.enabled = true;
                ok.key = 1;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{ok};
            }
            // The break sits outside the case block, but it ends case 0 just as the others do.
            break;
            case 1: {
                DTCMessage.ButtonItem ok = new DTCMessage.ButtonItem();
                ok.text = "R.text.OK";
                ok.enabled = true;
                ok.key = 1;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{ok, cancelButton()};
                break;
            }
            case 2: {
                DTCMessage.ButtonItem abort = new DTCMessage.ButtonItem();
                abort.text = "R.text.Abort";
                abort.enabled = true;
                abort.key = 3;
                DTCMessage.ButtonItem retry = new DTCMessage.ButtonItem();
                retry.text = "R.text.Retry";
                retry.enabled = true;
                retry.key = 4;
                DTCMessage.ButtonItem ignore = new DTCMessage.ButtonItem();
                ignore.text = "R.text.Ignore";
                ignore.enabled = true;
                ignore.key = 5;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{abort, retry, ignore};
                break;
            }
            case 3: {
                DTCMessage.ButtonItem yes = new DTCMessage.ButtonItem();
                yes.text = "R.text.Yes";
                yes.enabled = true;
                yes.key = 6;
                DTCMessage.ButtonItem no = new DTCMessage.ButtonItem();
                no.text = "R.text.No";
                no.enabled = true;
                no.key = 7;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{yes, no, cancelButton()};
                break;
            }
            case 4: {
                DTCMessage.ButtonItem yes = new DTCMessage.ButtonItem();
                yes.text = "R.text.Yes";
                yes.enabled = true;
                yes.key = 6;
                DTCMessage.ButtonItem no = new DTCMessage.ButtonItem();
                no.text = "R.text.No";
                no.enabled = true;
                no.key = 7;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{yes, no};
                break;
            }
            case 5: {
                DTCMessage.ButtonItem retry = new DTCMessage.ButtonItem();
                retry.text = "R.text.Retry";
                retry.enabled = true;
                retry.key = 4;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{retry, cancelButton()};
                break;
            }
            case 6: {
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{nextPageButton(), cancelButton()};
                break;
            }
            case 7: {
                DTCMessage.ButtonItem prev = new DTCMessage.ButtonItem();
                prev.text = "R.text.PrevPage";
                prev.enabled = true;
                prev.key = 11;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{nextPageButton(), prev, cancelButton()};
                break;
            }
            case 8: {
                DTCMessage.ButtonItem prev = new DTCMessage.ButtonItem();
                prev.text = "R.text.PrevPage";
                prev.enabled = true;
                prev.key = 11;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{nextPageButton(), prev, exitButton()};
                break;
            }
            // Case 10 is listed before case 9; switch order does not change which case matches.
            case 10: {
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{nextPageButton(), exitButton()};
                break;
            }
            case 9: {
                DTCMessage.ButtonItem retry = new DTCMessage.ButtonItem();
                retry.text = "R.text.Retry";
                retry.enabled = true;
                retry.key = 4;
                this.adasMessage.buttons = new DTCMessage.ButtonItem[]{retry, exitButton()};
                break;
            }
            default:
                // An item count outside 0 to 10 leaves no buttons, so onUserInput then accepts
                // only key 65532.
                this.adasMessage.buttons = null;
                break;
        }
        final String json = JSON.toJSONString(adasMessage);
        // The whole message, including buttons and images, goes out as JSON with result code 30.
        sendResult(30, json);
    }

    public AdasProcessor(DiagnosisController controller, int busId) {
        super(controller, busId);
    }
}
