package app.license;

import java.util.Random;

/**
 * A random position within a range of positions.
 */
public class RandomPosition
{
    /**
     * Fixed once in the constructor; pickPosition returns a fresh value without storing it.
     */
    public int position;
    public int start;
    public int range;
    public static final Random random = new Random();
    public long expiration;

    public boolean ready;

    public RandomPosition(final int pStart, final int pEnd)
    {
        // Rejects a negative start or an end below start; start equal to end passes here but then
        // fails in pickPosition.
        if (pStart < 0 || pStart > pEnd)
        {
            throw new IllegalArgumentException();
        }
        this.start = pStart;
        this.range = pEnd - pStart;
        this.position = pickPosition();
        this.expiration = -2L;
        ready = false;
    }

    /**
     * @return A random position in [start, start + range).
     */
    public final int pickPosition()
    {
        // Random.nextInt needs a positive bound, so a zero range (start equal to end) throws
        // IllegalArgumentException here and in the constructor.
        return start + random.nextInt(range);
    }
}
