package app.cards;

public abstract class TimedRecord
{
    /**
     * Stays -1 with a null name until assigned. lastAccess starts at the construction time in
     * milliseconds and is renewed on each lookup.
     */
    public int index = -1;
    public String name = null;
    public long lastAccess = System.currentTimeMillis();
}
