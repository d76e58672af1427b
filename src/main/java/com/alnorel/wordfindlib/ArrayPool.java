/*
 * Preallocates five arrays of equal length (two long, one int and two float), with the head and
 * tail indices both starting at zero.
 */
package com.alnorel.wordfindlib;

public class ArrayPool {
    private final long[] timestamps;
    private final long[] keys;
    private final int[] counts;
    private final float[] weights;
    private final float[] scores;
	private volatile int head;
	private final int capacity;
	private volatile int tail;
	
	/**
	 * A negative capacity throws NegativeArraySizeException.
	 */
	public ArrayPool(int capacity) {
		this.capacity = capacity;
		this.timestamps = new long[capacity];
		this.keys = new long[capacity];
		this.counts = new int[capacity];
		this.weights = new float[capacity];
		this.scores = new float[capacity];
		head = 0;
		tail = 0;
	}
}
