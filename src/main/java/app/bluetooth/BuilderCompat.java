/*
 * Static one-line helpers that pass a value straight to the matching setter on a platform builder
 * (notification, action, remote input, scan filter, shortcut) or on the search view's suggestion
 * popup. No argument is checked or changed, and no platform-level check is done here, so callers
 * must make sure the running platform offers each setter.
 */
package app.bluetooth;

import android.app.Notification;
import android.app.Person;
import android.app.RemoteInput;
import android.bluetooth.le.ScanFilter;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.os.ParcelUuid;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SearchView;

public abstract class BuilderCompat {

    public static void setAutoCompleteInputMethodMode(SearchView.SearchAutoComplete complete) {

        // The suggestion popup keeps the keyboard available.
        complete.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * A contextual action is shown in context with the notification; the flag is passed through
     * unchanged.
     */
    public  static void setActionContextual(Notification.Action.Builder builder, boolean contextual) {
        builder.setContextual(contextual);
    }

    public  static void setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata metadata) {
        builder.setBubbleMetadata(metadata);
    }

    /**
     * The same LocusId type is used here and for shortcuts, which lets a notification be linked to
     * a shortcut's locus.
     */
    public  static void setNotificationLocusId(Notification.Builder builder, LocusId locusId) {

        builder.setLocusId(locusId);
    }

    /**
     * With false, the system does not add its own generated contextual actions to this
     * notification.
     */
    public  static void setAllowSystemContextualActions(Notification.Builder builder, boolean contextual) {

        builder.setAllowSystemGeneratedContextualActions(contextual);
    }

    /**
     * The int is one of the RemoteInput edit-choices constants and is not range-checked here.
     */
    public  static void setEditChoicesBeforeSending(RemoteInput.Builder builder, int choices){
        builder.setEditChoicesBeforeSending(choices);
    }

    /**
     * The filter then matches advertisements that solicit this service UUID, not ones that offer
     * it.
     */
    public  static void setServiceSolicitationUuid(ScanFilter.Builder builder, ParcelUuid uuid){
        builder.setServiceSolicitationUuid(uuid);
    }

    public static void setShortcutLocusId(ShortcutInfo.Builder builder, LocusId locusId) {
        builder.setLocusId(locusId);
    }

    public static void setLongLived(ShortcutInfo.Builder builder, boolean longLived) {
        builder.setLongLived(longLived);
    }

    /**
     * The array is handed over as given; null or empty arrays go to the platform setter unchanged.
     */
    public static void setPersons(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }
}
