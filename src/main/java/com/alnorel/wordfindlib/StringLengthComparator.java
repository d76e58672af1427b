package com.alnorel.wordfindlib;

import java.util.Comparator;

/**
 * <p>
 *   Orders strings by length, the longest first.
 * </p>
 * 
 */
@SuppressWarnings("rawtypes")
public class StringLengthComparator implements Comparator {

	/**
	 * @param parOne first string
	 * @param parTwo second string
	 * @return -1 if the first string is longer, 0 if both have the same length, 1 otherwise
	 */
	@Override
	public int compare(Object parOne, Object parTwo) {
		// Arguments must be Strings: anything else throws ClassCastException, and null throws
		// NullPointerException on length().
		String entityOne = (String) parOne;
		String entityTwo = (String) parTwo;

		return compareByLength(entityOne, entityTwo);
	}

   /**
	 * @param parSourceOne first string
	 * @param parSourceTwo second string
	 * @return -1 if the first string is longer, 0 if both have the same length, 1 otherwise
	 */
	public int compareByLength(final String parSourceOne, final String parSourceTwo) {
		// Only length counts: "abc" sorts before "ab", while "ab" and "cd" compare equal.
		return parSourceOne.length() > parSourceTwo.length() ? -1
				: parSourceOne.length() == parSourceTwo.length()
						? 0
						: 1;
	}
}
