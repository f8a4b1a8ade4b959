/*
 * Page of FileInfo results; the TypeReference passed to QueryResponse keeps the List<FileInfo>
 * element type for Jackson despite erasure.
 */
package com.ralvadex.ws.client.model.file;

import com.ralvadex.ws.client.model.common.QueryResponse;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * JSON model for returning user's files meta-info.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class QueryFilesResponse extends QueryResponse<FileInfo> {
  public QueryFilesResponse() {
    super(new TypeReference<List<FileInfo>>() {});
  }
}
