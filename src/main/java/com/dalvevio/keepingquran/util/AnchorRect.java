/*
 * Plain mutable record with public fields and no behaviour; callers fill in and read the fields
 * directly.
 */
package com.dalvevio.keepingquran.util;

/**
 * A selected verse: its ids and the area it covers, from (startX, startY) to (endX, endY), in
 * page units until it is scaled to the screen width screenSize.
 */
public class AnchorRect {
	public int page;
	public int surah;
	public int ayah;
	public int verseId;
	public int screenSize;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
}
