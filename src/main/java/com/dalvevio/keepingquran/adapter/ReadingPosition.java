/*
 * Plain mutable holder for a reading spot: surah, ayah, page and x/y coordinates.
 */
package com.dalvevio.keepingquran.adapter;

/*
 * position  reading
 * 
 */
public class ReadingPosition{
	public int surah;
	public int ayah;
	public int x;
	public int y;
	public int page;

}
