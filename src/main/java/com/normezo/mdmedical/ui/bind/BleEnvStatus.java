/*
 * Outcomes of the Bluetooth environment check, each with a fixed numeric code; isOk is true only
 * for OK.
 */
package com.normezo.mdmedical.ui.bind;

public enum BleEnvStatus {
  OK(0),
  NOT_SUPPORT_BLE4(1),
  LOW_SYSTEM_4_3(2),
  EQUAL_SYSTEM_4_3(3),
  NOT_OPEN_BLE(4),
  NO_NETWORK(5),
  NO_GPS(6),;
  public final int code;

  private BleEnvStatus(int code) {
    this.code = code;
  }

  public boolean isOk(){
    return this.code == OK.code;
  }
}
