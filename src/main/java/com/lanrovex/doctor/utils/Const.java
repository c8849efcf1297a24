/*
 * Holds a single shared int constant, LANROVEX, whose value is 1.
 */
package com.lanrovex.doctor.utils;

public class Const {

	public static final int LANROVEX = 1;
}
