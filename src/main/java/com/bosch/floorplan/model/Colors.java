/*
 * Fixed palette of colour ints, plus the same sixteen colours in a set order that array() hands
 * out.
 */
package com.bosch.floorplan.model;

public class Colors {
	/**
	 * Each constant has the alpha byte 0xFF, so every colour here is fully opaque.
	 */
	public static final int BLACK =			0xFF050607;
	public static final int BLUE =			0xFF4289C5;
	public static final int BLUE_DARK =		0xFF70A3BF;
	public static final int BLUE_DARKER =	0xFF517A90;
	public static final int BLUE_DARKEST =	0xFF102D45;
	public static final int BLUE_LIGHT =	0xFF50BBEA;
	public static final int BLUE_LIGHTER =	0xFF97D4F2;
	public static final int GRAY =			0xFF9EACB4;
	public static final int GRAY_DARK =		0xFF676F75;
	public static final int GREEN =			0xFF23A84D;
	public static final int GREEN_LIGHT =	0xFF97CD8A;
	public static final int ORANGE =		0xFFEF6B35;
	public static final int RED =			0xFFED4646;
	public static final int RED_DARK =		0xFFB11E27;
	public static final int WHITE =			0xFFFFFFFF;
	public static final int YELLOW =		0xFFFAE42A;
	
	/**
	 * Holds each of the sixteen constants exactly once; the order here is the order array()
	 * returns.
	 */
	private static final int[] colors = {
		BLACK, 
		BLUE,
		RED_DARK,
		GREEN, 
		
		BLUE_DARKEST,
		BLUE_LIGHT,
		RED,
		GREEN_LIGHT, 
		
		BLUE_DARKER,
		BLUE_LIGHTER, 
		ORANGE, 
		GRAY_DARK,
		
		BLUE_DARK,
		WHITE,
		YELLOW,
		GRAY
	};
	
	/**
	 * Returns the same array instance on every call, not a copy.
	 */
	public static int[] array() {
		return colors;
	}
	
	public static int opaque(int color) {
		// Forces the top alpha byte to 0xFF and keeps the colour bits, e.g. 0x40123456 becomes
		// 0xFF123456.
		int result = color | 0xFF000000;
		return result;
	}
	
	// not available from outside: constructor is private!
	private Colors() {
		
	} 
}
