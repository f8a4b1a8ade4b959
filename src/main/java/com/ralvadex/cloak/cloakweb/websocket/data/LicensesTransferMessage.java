/*
 * Carries the six values of a decoded licenses frame: target and source session ids, file name,
 * file id, user and licenses. CloakWebDecoder.licensesMessage builds it only after it has found
 * exactly six non-empty fields. Every field can be replaced afterwards through its setter.
 */
package com.ralvadex.cloak.cloakweb.websocket.data;

public class LicensesTransferMessage {

    public static final String NOT_FOUND_TAG = "NOT_FOUND";

    private String targetCWSessionId;
    private String sourceCWSessionId;
    private String fileName;
    private String fileId;
    private String user;
    private String licenses;

    /**
     * The parameter order matches the wire order, and the decoder passes its tokens 0 to 5
     * straight into these parameters. Swapping two parameters here would silently mix up the
     * fields.
     */
    public LicensesTransferMessage(String targetCWSessionId,
                                     String sourceCWSessionId,
                                     String fileName,
                                   String fileId,
                                   String user,
                                   String licenses) {

        this.targetCWSessionId = targetCWSessionId;
        this.sourceCWSessionId = sourceCWSessionId;
        this.fileName = fileName;
        this.fileId = fileId;
        this.user = user;
        this.licenses = licenses;

    }

    public String getTargetCWSessionId() {
        return targetCWSessionId;
    }

    public void setTargetCWSessionId(String targetCWSessionId) {
        this.targetCWSessionId = targetCWSessionId;
    }

    public String getSourceCWSessionId() {
        return sourceCWSessionId;
    }

    public void setSourceCWSessionId(String sourceCWSessionId) {
        this.sourceCWSessionId = sourceCWSessionId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns the licenses field, which is the last field of the frame.
     */
    public String getLicense() {
        return licenses;
    }

    public void setLicenses(String licenses) {
        this.licenses = licenses;
    }

}
