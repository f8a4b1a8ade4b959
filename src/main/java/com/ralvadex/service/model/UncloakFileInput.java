/*
 * Request model for uncloaking a file: the path of the file to read, the destination directory and
 * the output file name.
 */
package com.ralvadex.service.model;

import com.ralvadex.ws.client.model.property.StringProperty;

public class UncloakFileInput extends CompositeInput {

    public final StringProperty originalFilePath = newStringProperty("original_file_path");
    public final StringProperty destinationDir = newStringProperty("destination_dir");
    public final StringProperty fileName = newStringProperty("file_name");
}
