/*
 * Holds the three JSON fields of an upload, which Gson writes out from the private fields; there
 * are only setters, so the values leave the object only through serialization, and Receipt extends
 * it with the expense fields.
 */
package com.mirorio.mobile.android.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A file upload request body. The file content travels as base64 text.
 */
public class Document {

    @SerializedName("fileName")
    private String fileName;

    @SerializedName("contentType")
    private String contentType;

    /**
     * Must already be Base64 text when set, since nothing here encodes the bytes.
     */
    @SerializedName("base64EncodedFileData")
    private String base64EncodedFileData;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBase64EncodedFileData(String base64EncodedFileData) {
        this.base64EncodedFileData = base64EncodedFileData;
    }
}
