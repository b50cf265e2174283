/*
 * Holds the outcome of one device bind attempt: a failure reason, connection and return codes, and
 * the device name and model. toString packs all six fields into one compact line for logs.
 */
package com.normezo.mdmedical.ui.bind;

public class BindInfo {

  // 表示绑定失败时的原因
  public static enum FailReason {
    DEFAULT,
    NO_DEV,     //没有发现设备
    NET_FAIL,   //网络不行
    CON_FAIL,   //连接不上
    TIME_OUT,   //超时
    AUTH_FAIL,  //认证失败
    OTHER_USER, //已被别人绑定
    OTHER_DEV,
    WRONG_CRC
    ;
    private FailReason() {
    }
  }

  public String name;       //设备名称
  public String model;      //设备MODEL
  public FailReason state;  //如果返回值不对，此处指示问题
  public int result;        //连接结果
  public int errorCode;     //返回码
  public int connectCode;   // 连接的时候的返回码

  /**
   * Sets only state and connectCode; name, model, result and errorCode stay null or 0 until a
   * caller assigns them.
   */
  public BindInfo(FailReason state, int connectCode) {
    this.state = state;
    this.connectCode = connectCode;
  }

  @Override
  public String toString() {
    return "N:" + name + " M:" + model + " S:" + state + " R:" + result + " E:" + errorCode + " " +
        "C:" + connectCode;
  }

}
