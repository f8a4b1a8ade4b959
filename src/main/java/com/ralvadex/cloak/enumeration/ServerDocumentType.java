package com.ralvadex.cloak.enumeration;

/**
 * Indicates how the server classifies the given document.
 */
public enum ServerDocumentType {
  WORD,
  PRESENTATION,
  SPREADSHEET,
  PDF,
  TEXT,
  IMAGE,
  AUDIO,
  VIDEO,
  ARCHIVE,
  EXECUTABLE,
  UNKNOWN;

  /**
   * Returns the constant name, so the text matches what valueOf accepts.
   */
  @Override
  public String toString() {
    return this.name();
  }
}
