/*
 * Describes a license record as a DataObject of type LICENSE. It holds the resource it covers (id
 * and name), its creator and recipient with their usernames, access rights, creation, start and
 * expiry dates, and a signature. Jackson maps its properties and ignores unknown ones on input,
 * while the @JsonIgnore helpers stay out of the JSON. getAuthData builds a byte string from every
 * field except the signature, isSigned reports whether a signature is present, and isValid checks
 * the start and expiry dates against the current clock.
 */
package com.ralvadex.crypto;

import android.util.Log;

import com.ralvadex.data.DataObject;
import com.ralvadex.data.DataObjectType;
import com.ralvadex.util.LogUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class License extends DataObject
{
    public enum LicenseType
    {
        DOCUMENT,
        DOCUMENT_PROV,
        KEY,
        NESTED,
        UNKNOWN  // unknown type
    }

    /**
     * Licenses default to DOCUMENT unless the LicenseType constructor or setLicenseType picks
     * another type.
     */
    protected License.LicenseType licenseType = LicenseType.DOCUMENT;
    protected Date expiry = null;  // date in which license becomes invalid
    protected Date validFrom = null;  // date from which the license becomes valid
    protected Date creation = null;
    protected String recipient = null;
    protected String creator = null;
    /**
     * The signature is the only field left out of getAuthData.
     */
    protected byte[] signature = null;
    protected String resourceId = null;
    protected String resourceName = null;
    protected String recipientUsername = null;
    protected String creatorUsername = null;
    protected String accessRights = null;

    public License()
    {
        super(DataObjectType.LICENSE, null);

        // Both constructors stamp creation with the current time, so a freshly built license
        // already contributes a creation time to getAuthData and has no expiry.
        this.creation = new Date();  // set creation date to now
        this.expiry = null;  // no expiry by default
    }


    public License(LicenseType licenseType)
    {
        super(DataObjectType.LICENSE, null);

        this.creation = new Date();  // set creation date to now
        this.expiry = null;  // no expiry by default

        this.licenseType = licenseType;
    }


    @JsonIgnore
    public byte[] getAuthData() {
        StringBuilder authDataSB = new StringBuilder();

        // Fields are appended in a fixed order with no separators, dates as epoch milliseconds,
        // and null fields skipped. Changing this order or format changes the bytes produced for
        // every existing license. For example, if the inherited type name is LICENSE, with
        // licenseType KEY, resourceId r1, creation at 1000 ms and all else null, the string is
        // LICENSEKEYr11000.
        authDataSB.append(this.type.name());
        authDataSB.append(this.licenseType.name());

        if (this.resourceId != null) {
            authDataSB.append(this.resourceId);
        }

        if (this.resourceName != null) {
            authDataSB.append(this.resourceName);
        }

        if (this.validFrom != null) {
            authDataSB.append(this.validFrom.getTime());
        }

        if (this.expiry != null) {
            authDataSB.append(this.expiry.getTime());
        }

        if (this.creation != null) {
            authDataSB.append(this.creation.getTime());
        }

        if (this.recipient != null) {
            authDataSB.append(this.recipient);
        }

        if (this.creator != null) {
            authDataSB.append(this.creator);
        }

       if (this.recipientUsername != null) {
            authDataSB.append(this.recipientUsername);
        }

       if (this.creatorUsername != null) {
           authDataSB.append(this.creatorUsername);
       }

        if (this.accessRights != null) {
            authDataSB.append(this.accessRights);
        }

        // Stays null if the UTF-8 conversion throws, because that exception is swallowed.
        byte[] authData = null;

        try {
            String authDataStr = authDataSB.toString();
            // The whole string, including recipient, creator and access rights, is written to the
            // debug log.
            Log.d(LogUtil.getTag(), "In getAuthData authString " + authDataStr);

            authData = authDataStr.getBytes("utf8");
        } catch (Exception ex) {

        }

        return authData;
    }

    public License.LicenseType getLicenseType()
    {
        return licenseType;
    }


    public void setLicenseType(License.LicenseType licenseType)
    {
        this.licenseType = licenseType;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public String getCreator()
    {
        return this.creator;
    }

    public Date getExpiry()
    {
        return expiry;
    }


    public void setExpiry(Date expiry)
    {
        // Date setters store the result of the inherited convertDate rather than the argument
        // itself.
        this.expiry = convertDate(expiry);
    }


    public Date getCreation()
    {
        return this.creation;
    }


    public void setCreation(Date creation)
    {
        this.creation = convertDate(creation);
    }


    public Date getValidFrom()
    {
        return this.validFrom;
    }


    public void setValidFrom(Date validFrom)
    {
        this.validFrom = convertDate(validFrom);
    }


    public void setSignature(byte[] signature)
    {
        this.signature = signature;
    }


    public byte[] getSignature()
    {
        return signature;
    }


    @JsonIgnore
    public boolean isSigned()
    {
        // Only the presence of a signature is checked here, not whether it matches getAuthData.
        return signature != null;
    }


    public void setRecipient(String recipient)
    {
        this.recipient = recipient;
    }


    public String getRecipient()
    {
        return recipient;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getRecipientUsername() {
        return this.recipientUsername;
    }

    public void setRecipientUsername(String recipientUsername) {
        this.recipientUsername = recipientUsername;
    }

    public String getCreatorUsername() {
        return this.creatorUsername;
    }

    public void setCreatorUsername(String creatorUsername) {
        this.creatorUsername = creatorUsername;
    }

    public String getAccessRights() {
        return this.accessRights;
    }

    public void setAccessRights(String accessRights) {
        this.accessRights = accessRights;
    }


    @JsonIgnore
    public boolean isValid()
    {
        // Null dates become 0, which the checks below treat as unset.
        long validFrom = this.validFrom == null ? 0 : this.validFrom.getTime();
        long expiry = this.expiry == null ? 0 : this.expiry.getTime();
        // now is read once so both checks compare against the same instant. With now at 5000 ms, a
        // validFrom of 6000 fails; a validFrom of 4000 with expiry 0 or 7000 passes, and an expiry
        // of 4000 fails.
        long now = System.currentTimeMillis();

        // Check if validFrom is set and the date is in future.
        if (validFrom > 0 && validFrom > now) return false;

        // If expiry is not set or non-positive,
        // then the license does not expire.
        // Otherwise, check if current date is before expiry date.
        return expiry <= 0 || expiry >= now;
    }
}
