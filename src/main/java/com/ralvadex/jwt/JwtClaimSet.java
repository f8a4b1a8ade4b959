/*
 * Models a JWT claim set whose properties map to the standard claim names, and checks whether the
 * claims are usable now.
 */
package com.ralvadex.jwt;

import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.model.property.TimestampProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class JwtClaimSet extends Model {
    public final StringProperty jwtId = newStringProperty("jti");

    public final StringProperty issuer = newStringProperty("iss");
    public final StringProperty subject = newStringProperty("sub");
    public final StringProperty audience = newStringProperty("aud");

    public final TimestampProperty expiresAt = newTimestampProperty("exp");
    public final TimestampProperty validFrom = newTimestampProperty("nbf");
    public final TimestampProperty issuedAt = newTimestampProperty("iat");

    @JsonIgnore
    public boolean isValid() {
        if (!issuer.exists() || !subject.exists()) {
            return false;
        }

        Date now = new Date();
        if (expiresAt.exists() && expiresAt.asDate().before(now)) {
            return false;
        }

        if (validFrom.exists() && validFrom.asDate().after(now)) {
            return false;
        }

        return true;
    }
}
