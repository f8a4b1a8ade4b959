/*
 * Response model for a license reply; it adds no fields to CompositeOutput.
 */
package com.ralvadex.service.model;

public class SendLicenseReplyOutput extends CompositeOutput {
}
