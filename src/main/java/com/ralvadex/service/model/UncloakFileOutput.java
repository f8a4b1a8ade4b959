/*
 * Response model for an uncloaked file, returning the resulting uri and file name, the License the
 * file carried, and its original name kept apart from the output name.
 */
package com.ralvadex.service.model;

import com.ralvadex.crypto.License;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;

public class UncloakFileOutput extends CompositeOutput {


    public final StringProperty uri = newStringProperty("uri");
    public final StringProperty fileName = newStringProperty("file_name");
    public final Property<License> license = newProperty("license", License.class);
    public final StringProperty origFileName = newStringProperty("orig_file_name");

}
