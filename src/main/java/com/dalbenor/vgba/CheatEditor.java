/*
 * Adapts the shared cheat editor to GBA codes: a line is kept only if GbaCheat.isCode accepts it,
 * it becomes a GbaCheat, and the file ends in ".cht".
 */
package com.dalbenor.vgba;

import com.dalbenor.emulib.CheatCode;

/**
 * Cheat code editor screen.
 */
public class CheatEditor extends com.dalbenor.emulib.CheatEditor {

    @Override
    protected final CheatCode createCheatCode(String code) {
        return new GbaCheat(code);
    }

    @Override
    protected final String getCheatExtension() {
        return ".cht";
    }

    @Override
    protected final boolean isValidCode(String line) {
        return GbaCheat.isCode(line);
    }
}
