/*
 * Shared constants: preference names and keys, intent extras and action strings, vault storage
 * path pieces, and two enums that map numeric media codes to labels. Interface fields are
 * implicitly public, static and final.
 */
package com.veltera.gallery.lock.vault.common;

import android.os.Build;
import android.os.Environment;

public interface IConstants {

    String PREF_DATACHANGE = "prefDataChanged";
    String PREF_KEY_DATACHANGE = "key_data_changed";
    String PREF_KEY_FC_GUIDE = "key_fc_guide";

    String EXTRA_RELOCK_CHANGED = "relock_timeout";
    String EXTRA_LOCK_STATE_CHANGED = "lock_state";
    String ACTION_OPEN_APPLOCK = "appMaster.open.lock";
    String EXTRA_LOCK_MODE = "lock_mode";
    String EXTRA_PROCESS_ID = "pid";
    String EXTRA_FORGET = "reset_lock";
    String EXTRA_PACKAGE = "packages";

    /**
     * Read once, when the interface is initialized, from the running device's SDK level.
     */
    int API = Build.VERSION.SDK_INT;
    /**
     * Absolute base folder on external storage; the image and video entries below are relative
     * folder names, not full paths.
     */
    String _I_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.appMaster/.galleryLock/";
    String _R_IMAGES_PATH = ".images/";
    String _R_VIDEO_PATH = ".videos/";
    String ACTION_UPDATE_TIME = "applock.cTime.update";
    String EXTRA_MEDIA_TYPE = "mediaType";

    /**
     * Codes 0 to 3 cover vault and gallery images and videos; toString groups codes 0 and 1 as
     * "Vault" and codes 2 and 3 as "Gallery".
     */
    public enum V_MEDIA_TYPE {
        VAULT_MEDIA_IMAGE(0),
        VAULT_MEDIA_VIDEO(1),
        GALLERY_MEDIA_IMAGE(2),
        GALLERY_MEDIA_VIDEO(3);

        final int type;

        V_MEDIA_TYPE(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public String toString() {
            switch (type) {
                case 0:
                case 1:
                    return "Vault";
                default:
                    return "Gallery";
            }
        }
    }

    /**
     * toString maps code 0 to "Photo Vault" and code 1 to "Video Vault"; both declared constants
     * use one of these codes, so it never returns null.
     */
    enum MediaType {
        IMAGE(0),
        VIDEO(1);

        final int type;

        MediaType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            String sType = null;
            switch (type) {
                case 0:
                    sType = "Photo Vault";
                    break;
                case 1:
                    sType = "Video Vault";
                    break;
            }
            return sType;
        }
    }
}
