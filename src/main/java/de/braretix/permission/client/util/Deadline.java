package de.braretix.permission.client.util;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Function;

/**
 * A point in time by which a call must be done.
 */
public final class Deadline
{
    private final Instant _instant;

    private Deadline(final Instant instant)
    {
        _instant= instant;
    }

    /**
     * @param instant
     *            the point in time
     * @return the deadline at {@code instant}
     */
    public static Deadline at(final Instant instant)
    {
        return new Deadline(instant);
    }

    /**
     * Calls {@code call} with the milliseconds left before this deadline, unless it has passed.
     *
     * @param clock
     *            the clock that tells the time
     * @param call
     *            the call, given the milliseconds left
     * @return the call's result, empty if it gave {@code null} or was not made
     */
    public <T> Optional<T> withTimeLeft(final Clock clock, final Function<Long, T> call)
    {
        // toMillis truncates, so under one millisecond left counts as passed: 0.9 ms gives 0 and
        // no call.
        final long millisLeft= Duration.between(clock.instant(), _instant).toMillis();
        if (millisLeft <= 0)
        {
            return Optional.empty();
        }
        // A call that gives null is empty too, so callers can't tell it from a passed deadline.
        return Optional.ofNullable(call.apply(millisLeft));
    }
}
