package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class ResString
{
    public static final int adEnforced = R.string.ad_enforced;
    public static final int adRequired = R.string.ad_required;
    public static final int buyDeluxe = R.string.buy_deluxe;
    public static final int cancel = R.string.cancel;
    public static final int controllerConnected = R.string.controller_connected;
    public static final int controllerDisconnected = R.string.controller_disconnected;
    public static final int delete = R.string.delete;
    public static final int deleteMessage = R.string.delete_message;
    public static final int deleteTitle = R.string.delete_title;
    public static final int deluxeOnly = R.string.deluxe_only;
    public static final int downloadMessage = R.string.download_message;
    public static final int downloadTitle = R.string.download_title;
    public static final int dropboxListing = R.string.dropbox_listing;
    public static final int dropboxTitle = R.string.dropbox_title;
    public static final int fileFlagged = R.string.file_flagged;
    public static final int hackAlert = R.string.hack_alert;
    public static final int hackAlertOk = R.string.hack_alert_button;
    public static final int noEmulator = R.string.no_emulator;
    public static final int noFile = R.string.no_file;
    public static final int parentFolder = R.string.parent_folder;
    public static final int scanning = R.string.scanning;
    public static final int searchMessage = R.string.search_message;
    public static final int searchTitle = R.string.search_title;
    public static final int unpacking = R.string.unpacking;
    public static final int uploadMessage = R.string.upload_message;
    public static final int uploadTitle = R.string.upload_title;
}
