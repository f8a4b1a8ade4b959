/*
 * Adds no properties; it uses only the status and progress fields inherited from CompositeOutput.
 */
package com.ralvadex.service.model;

public class ListCloakFilesOutput extends CompositeOutput {
}
