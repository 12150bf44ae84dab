package com.dalbenor.vgba;

import com.dalbenor.emulib.CheatCode;

import java.util.regex.Pattern;

/**
 * A GBA cheat code: "XXXXXXXX YYYYYYYY" or "XXXXXXXX YYYY" (hex), or "AAAAAAAA:VV" with a
 * 2, 4 or 8 digit value (raw).
 */
public final class GbaCheat extends CheatCode {
    public static final Pattern hexPattern =
        Pattern.compile("^\\s*[0-9A-Fa-f]{8}[ \\t]*[0-9A-Fa-f]{4}([0-9A-Fa-f]{4})?\\s*$");
    public static final Pattern rawPattern =
        Pattern.compile("^\\s*[0-9A-Fa-f]{8}\\s*:\\s*([0-9A-Fa-f]{2}|[0-9A-Fa-f]{4}|[0-9A-Fa-f]{8})\\s*$");

    public GbaCheat(String code) {
        super(code);
    }

    /** Whether the line is a GBA cheat code in either form. */
    static boolean isCode(String line) {
        return hexPattern.matcher(line).matches() || rawPattern.matcher(line).matches();
    }
}
