package com.dalvevio.keepingquran.adapter;

/*
 * position  reading
 * 
 */
public class ReadingPosition{
	/**
	 * Plain mutable holder with no checks. Every field starts at 0.
	 */
	public int surahIndex;
	public int ayahIndex;
	public int lineCount;
	public int startPage;
	public int endPage;

}
