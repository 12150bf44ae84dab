/*
 * Adapts the shared cheat browser to GBA codes: GbaCheat.isCode decides which lines are supported,
 * each one becomes a GbaCheat, and the file ends in ".cht".
 */
package com.dalbenor.vgba;

import com.dalbenor.emulib.CheatCode;

/**
 * Cheat engine menu screen.
 */
public class Cheatopedia extends com.dalbenor.emulib.Cheatopedia {

    @Override
    protected final CheatCode createCheatCode(String code) {
        return new GbaCheat(code);
    }

    @Override
    protected final String getCheatExtension() {
        return ".cht";
    }

    @Override
    protected final boolean supportsCodes(String line) {
        return GbaCheat.isCode(line);
    }
}
