package com.ralvadex.ws.client.model.file;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Access key of a file: the file's key encrypted with a resource key (e.g. a group key) named by
 * resource_type, resource_id and key_id. The client sends one as "access_key" with
 * CreateFileRequest (FileAccessKey.asInfo) and reads them from QueryAccessKeysResponse and
 * GetAccessKeyResponse. data is Base64 text, so this is a plain bean and not a Model, whose
 * getData() returns the field map. Null fields are left out of the JSON.
 */
public class FileAccessKeyInfo {

  @JsonProperty("key_id")
  private String keyId;

  @JsonProperty("file_id")
  private String fileId;

  /**
   * A ResourceType value such as "group".
   */
  @JsonProperty("resource_type")
  private String resourceType;

  @JsonProperty("resource_id")
  private String resourceId;

  @JsonProperty("data")
  private String data;

  @JsonProperty("expires_at")
  private Date expiresAt;

  @JsonProperty("created_at")
  private Date createdAt;

  @JsonProperty("created_by")
  private String createdBy;

  public String getKeyId() {
    return keyId;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }

  public String getFileId() {
    return fileId;
  }

  public String getResourceType() {
    return resourceType;
  }

  public void setResourceType(String resourceType) {
    this.resourceType = resourceType;
  }

  public String getResourceId() {
    return resourceId;
  }

  public void setResourceId(String resourceId) {
    this.resourceId = resourceId;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public Date getExpiresAt() {
    return expiresAt;
  }

  public void setExpiresAt(Date expiresAt) {
    this.expiresAt = expiresAt;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public String getCreatedBy() {
    return createdBy;
  }
}
