/*
 * Holds an origin, a size and an offset; construction sets only the origin and zeroes the rest.
 */
package com.dalbenor.emulib;

final class Cell {
	public int originX;
	public int originY;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	
	Cell(int ox, int oy) {
		originX = ox;
		originY = oy;
		width = 0;
		height = 0;
		offsetX = 0;
		offsetY = 0;
	}
}
