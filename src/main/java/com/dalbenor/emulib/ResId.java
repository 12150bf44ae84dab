package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class ResId
{
    public static final int about = R.id.about;
    public static final int adArea = R.id.adArea;
    public static final int coverFlow = R.id.coverFlow;
    public static final int deals = R.id.deals;
    public static final int delete = R.id.delete;
    public static final int download = R.id.download;
    public static final int dropbox = R.id.dropbox;
    public static final int filter = R.id.filter;
    public static final int flag = R.id.flag;
    public static final int grid = R.id.grid;
    public static final int realNames = R.id.realNames;
    public static final int settings = R.id.settings;
    public static final int share = R.id.share;
    public static final int sortByDate = R.id.sortByDate;
    public static final int toolBar = R.id.toolBar;
    public static final int trash = R.id.trash;
    public static final int upload = R.id.upload;
    public static final int whiteUi = R.id.whiteUi;
    public static final int worldOfSpectrum = R.id.worldOfSpectrum;
}
