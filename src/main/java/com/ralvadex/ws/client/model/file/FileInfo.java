package com.ralvadex.ws.client.model.file;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Metadata of an uploaded file, as returned under "info" (PullFileResponse, GetFileInfoResponse)
 * and in the "list" of QueryFilesResponse, with the snake_case keys CreateFileRequest sends.
 * Read-only: Jackson fills the fields directly.
 */
public class FileInfo {

  @JsonProperty("file_id")
  private UUID fileId;

  @JsonProperty("name")
  private String name;

  /**
   * e.g. "committed" once every slice is uploaded.
   */
  @JsonProperty("status")
  private String status;

  @JsonProperty("file_size")
  private Long fileSize;

  @JsonProperty("num_slices")
  private Long numSlices;

  /**
   * Digest of the original content: digest type to Base64 digest.
   */
  @JsonProperty("original_digest")
  private Map<String, String> originalDigest;

  @JsonProperty("last_slice_uploaded_at")
  private Date lastSliceUploadedAt;

  @JsonProperty("created_at")
  private Date createdAt;

  @JsonProperty("created_by")
  private String createdBy;

  public UUID getFileId() {
    return fileId;
  }

  public String getName() {
    return name;
  }

  public String getStatus() {
    return status;
  }

  public Long getFileSize() {
    return fileSize;
  }

  public Long getNumSlices() {
    return numSlices;
  }

  public Map<String, String> getOriginalDigest() {
    return originalDigest;
  }

  public Date getLastSliceUploadedAt() {
    return lastSliceUploadedAt;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public String getCreatedBy() {
    return createdBy;
  }
}
