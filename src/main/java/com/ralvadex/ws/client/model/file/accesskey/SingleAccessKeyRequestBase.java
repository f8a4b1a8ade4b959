/*
 * Shared base for requests that address one access key of one file. It adds a key id to what
 * SingleFileRequestBase provides. It has no endpoint annotation of its own, so each subclass
 * supplies its method and path.
 */
package com.ralvadex.ws.client.model.file.accesskey;

import android.content.Context;

import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.file.SingleFileRequestBase;
import com.ralvadex.ws.client.model.property.UuidProperty;
import com.ralvadex.ws.client.utils.Validators;

@Authentication(value = Authentication.Type.SESSION)
public class SingleAccessKeyRequestBase extends SingleFileRequestBase {

    /**
     * Required, and named to match the {key_id} placeholder in the subclasses' paths.
     * Validators.timeuuid checks it and reports INVALID_KEY_ID.
     */
    public final UuidProperty keyId = newUuidProperty("key_id")
            .<UuidProperty>required()
            .with(Validators.timeuuid(ServiceError.INVALID_KEY_ID));

    public SingleAccessKeyRequestBase(Context context) {
        super(context);
    }

}
