package de.braretix.permission.client;

import de.braretix.permission.client.util.Deadline;

import java.util.Map;

/**
 * Waits for the permission service to have consumed given offsets.
 */
public interface PermissionOffsetChecker
{
    /**
     * @param offsets
     *            the offset to reach, by consumer name
     * @param deadline
     *            when to give up
     * @return whether every offset was reached before the deadline
     */
    boolean waitForOffsets(Map<String, Long> offsets, Deadline deadline);
}
