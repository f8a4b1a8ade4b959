package com.ralvadex.service.model;

import java.io.InputStream;

/**
 * Plain public-field holder for a stream's name, mime type, size and InputStream.
 */
public class InputInfo {
  public String name;
  public String mime;
  public long size;
  public InputStream stream;
}
