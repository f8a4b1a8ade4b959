/*
 * Mutable holder that pairs a resource id with an encoded data string; both are set in the
 * constructor and can be replaced through setters.
 */
package com.ralvadex.service.helper;

public class SecuredKeyWrapper {
  private String resid;
  private String encData;

  public SecuredKeyWrapper(String id, String encData) {
    this.resid = id;
    this.encData = encData;
  }

  public String getResid() {
    return resid;
  }

  public void setResid(String resid) {
    this.resid = resid;
  }

  public String getEncData() {
    return encData;
  }

  public void setEncData(String encData) {
    this.encData = encData;
  }
}
