/*
 * Keeps the ten most recently pushed ints, newest first: push shifts every slot one place toward
 * the end, dropping the oldest, so get(0) is the latest.
 */
package com.renrolia.arabic;

public final class IntHistory
{
    private int capacity;
    private int defaultValue;
    private int count;
    private int[] values;

    public IntHistory()
    {
            capacity = 10;
            defaultValue = 1;
            count = 0;
            values = new int[10];
        for(int i = 0; i < values.length; i++)
            values[i] = 0;

    }


    public final void push(int i)
    {
        for(int j = values.length - 2; j >= 0; j--)
            values[j + 1] = this.values[j];

        values[0] = i;
        if(count < capacity)
            count++;
    }

    /**
     * Slots never pushed read 0; an index outside 0 to 9 throws.
     */
    public final int get(int i)
    {
        return values[i];
    }
}
