/*
 * Unchecked exception with a message and an optional cause; the REST connector's visibility lookup
 * throws it when the request fails.
 */
package de.braretix.permission.client.rest;

import org.jspecify.annotations.Nullable;

public class PermissionRequestFailedExeception
        extends RuntimeException
{
    private static final long serialVersionUID= 1L;

    public PermissionRequestFailedExeception(
            final String message,
            final @Nullable Throwable cause)
    {
        super(message, cause);
    }
}
