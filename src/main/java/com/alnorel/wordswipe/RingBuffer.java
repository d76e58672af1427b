package com.alnorel.wordswipe;

/**
 * Fixed-size queue for one writer thread and one reader thread. One slot always stays empty so
 * that full and empty can be told apart: size n holds n-1 events. durations and timestamps are
 * never written here.
 */
public class RingBuffer {
    private final int[] ids;
    private final float[] xs;
    private final float[] ys;
    private final long[] durations;
    private final long[] timestamps;
    private final int capacity;
    private volatile int readIndex;
    private volatile int writeIndex;

    public RingBuffer(int size) {
        capacity = size;
        timestamps = new long[size];
        durations = new long[size];
        ids = new int[size];
        xs = new float[size];
        ys = new float[size];
        readIndex = 0;
        writeIndex = 0;
    }

    public boolean offer(int id, float x, float y) {
        int localReadIndex = readIndex;
        int localWriteIndex = writeIndex;
        int nextWriteIndex = localWriteIndex + 1;
        if (nextWriteIndex == capacity) {
            nextWriteIndex = 0;
        }
        // When the buffer is full the event is dropped and false is returned.
        if (nextWriteIndex == localReadIndex) {
            return false;
        } else {
            // Storing is safe since we know that readers will not read this position until
            // after writeIndex has been incremented
            ids[localWriteIndex] = id;
            xs[localWriteIndex] = x;
            ys[localWriteIndex] = y;
            // Publishing the new index after the slot is written makes the slot visible to the
            // reader through the volatile write.
            writeIndex = nextWriteIndex;
            return true;
        }
    }

    /**
     * Look at the ID of the next touch point record without removing it from the
     * buffer.
     *
     * @return The ID of the next element, or -1 if empty
     */
    public int peekId() {
        int localReadIndex = readIndex;
        if (localReadIndex == writeIndex) {
            // Buffer is empty
            return -1;
        } else {
            return ids[localReadIndex];
        }
    }

    /**
    * Look at the x-coordinate of the next event in the buffer
    * @return the x-coordinate of the first touch point record
    */
    public float peekX() {
        // Does not check for empty; call only after peekId has returned something other than -1.
        int localReadIndex = readIndex;
        return xs[localReadIndex];
    }

   /**
    * Looks at the y-coordinate of the next event in the buffer
    * @return the y-coordinate of the first touch point record
    */
    public float peekY() {
        int localReadIndex = readIndex;
        return ys[localReadIndex];
    }

    /**
     * Does not check for empty. Calling it on an empty buffer moves readIndex past writeIndex, so
     * check peekId first.
     */
    public void poll() {
        int localReadIndex = readIndex;
        if (localReadIndex == capacity - 1) {
            readIndex = 0;
        } else {
            readIndex = localReadIndex + 1;
        }
    }
}
