package com.dalbenor.vgba;

import com.dalbenor.emulib.Cheat;

/**
 * Cheat engine menu screen.
 */
public class CheatMenu extends com.dalbenor.emulib.CheatMenu {

    @Override
    protected final Cheat createCheat(String code) {
        return new GbaCheat(code);
    }

    @Override
    protected final String getFileExtension() {
        return ".cht";
    }

    @Override
    protected final boolean isValidCode(String line) {
        return GbaCheat.hexPattern.matcher(line).matches() || GbaCheat.rawPattern.matcher(line).matches();
    }
}
