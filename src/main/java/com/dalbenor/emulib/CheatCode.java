package com.dalbenor.emulib;

/**
 * One cheat code. toString() gives the line written to the .cht file.
 */
public class CheatCode {
  private String code;
  private boolean enabled;

  public CheatCode(String code) {
    setCode(code);
    enabled = true;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public void setCode(String code) {
    this.code = code.trim();
  }

  @Override
  public String toString() {
    return code;
  }
}
