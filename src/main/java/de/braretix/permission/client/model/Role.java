package de.braretix.permission.client.model;

/**
 * A role, named by the text the permission service sends and reads; equal texts are equal roles.
 */
public final class Role
{
    /**
     * isSearchRole tells item roles apart by this prefix alone, so a role created with text
     * starting "item:" also counts as an item role.
     */
    private static final String ITEM_PREFIX= "item:";

    /**
     * The role every user holds.
     */
    public static final Role ALL= new Role("ALL");

    /**
     * The role every logged-in user holds.
     */
    public static final Role LOGGED_IN= new Role("LOGGED_IN");

    private final String _text;

    private Role(final String text)
    {
        _text= text;
    }

    /**
     * @param text
     *            the role's text
     * @return the role named by {@code text}
     */
    public static Role create(final String text)
    {
        // Nothing checks the text: with null, equals, hashCode and isSearchRole throw
        // NullPointerException.
        return new Role(text);
    }

    /**
     * @param action
     *            the action, e.g. {@code READ}
     * @param itemId
     *            the item's id
     * @return the role for {@code action} on the item {@code itemId}
     */
    public static Role itemRole(final String action, final String itemId)
    {
        // E.g. action READ on item doc-1 gives "item:READ:doc-1".
        return new Role(ITEM_PREFIX + action + ":" + itemId);
    }

    /**
     * @return the role's text
     */
    public String asString()
    {
        return _text;
    }

    /**
     * @return whether this is {@link #ALL}
     */
    public boolean isAll()
    {
        // Compares text, so Role.create("ALL") also counts as ALL.
        return equals(ALL);
    }

    /**
     * @return whether this is {@link #LOGGED_IN}
     */
    public boolean isLoggedIn()
    {
        return equals(LOGGED_IN);
    }

    /**
     * @return whether the role may stand in a search grant; item roles may not
     */
    public boolean isSearchRole()
    {
        return !_text.startsWith(ITEM_PREFIX);
    }

    @Override
    public boolean equals(final Object other)
    {
        return (other instanceof Role) && _text.equals(((Role) other)._text);
    }

    @Override
    public int hashCode()
    {
        return _text.hashCode();
    }

    @Override
    public String toString()
    {
        return _text;
    }
}
