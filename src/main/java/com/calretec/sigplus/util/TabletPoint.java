/*
 * One mutable sample; scaling overwrites x and y in place and leaves status as it was read.
 */
package com.calretec.sigplus.util;

/**
 * One tablet sample: its position, raw or scaled, and the pen status bits.
 */

public class TabletPoint
{
	public int x;
	public int y;
	public int status;

	public TabletPoint()
	{
	}

	public TabletPoint(int newX, int newY, int newStatus)
	{
		x = newX;
		y = newY;
		status = newStatus;
	}
}
