/*
 * Describes a .clk file with required name, creator and timestamp properties, the timestamp stored
 * under the key "created", plus an optional cipher string; ClkFile serializes it as the metadata
 * block.
 */
package com.ralvadex.cloak;

import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;

public class ClkMetadata extends Model {
    public final StringProperty name = ((StringProperty) newStringProperty("name").required());
    public final StringProperty creator = ((StringProperty) newStringProperty("creator").required());
    public final TimestampProperty createdAt = ((TimestampProperty) newTimestampProperty("created").required());
    public final StringProperty cipher = newStringProperty("cipher");
}
