package de.braretix.permission.client.model;

/**
 * The permission service's answer for one role.
 */
public enum AuthorizationResult
{
    OK,
    NOT_FOUND,
    NOT_ALLOWED;

    /**
     * @param text
     *            the service's text, the constant's name
     * @return the result named by {@code text}
     */
    public static AuthorizationResult parse(final String text)
    {
        // Text that names no constant makes valueOf throw IllegalArgumentException, and null
        // throws NullPointerException.
        return valueOf(text);
    }
}
