/*
 * Stores strokes as lists of logical points for SigPlus. The reader thread calls addNewStroke and
 * addNewPoint, then fireIfNewData, which runs the handler once for each batch. SigPlus calls
 * drawStrokes to paint or to build an image, and clear to drop every stroke.
 */
package com.calretec.sigplus.util;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Signature Data Class This class holds the strokes of the signature, in the
 * tablet's logical coordinates. The tablet's reader thread adds the points,
 * while the window paints them and the caller clears them, so the strokes are
 * only touched under the object's lock.
 */

public class SigDataType
{
	// The tablet parameters that give the logical size
	private TabletParameters params;
	// Run on the reader thread when points have come since the last fire
	private Runnable onNewData;
	// The strokes, each a list of points
	private List<List<Point>> strokes = new ArrayList<>();
	// Set when a point has been added and not yet fired
	private boolean newData;

	public SigDataType(TabletParameters newParams, Runnable newDataHandler)
	{
		params = newParams;
		onNewData = newDataHandler;
	}

	/**
	 * public void addNewStroke() Starts a new stroke for the points that follow.
	 */

	public synchronized void addNewStroke()
	{
		strokes.add(new ArrayList<>());
	}

	/**
	 * public void addNewPoint(int x, int y, long pressure) Adds the point to
	 * the current stroke. A point with no stroke, such as one that comes while
	 * the pen is down after a clear, is dropped.
	 */

	public synchronized void addNewPoint(int x, int y, long pressure)
	{
		if (strokes.isEmpty())
			return;
		strokes.get(strokes.size() - 1).add(new Point(x, y));
		newData = true;
	}

	/**
	 * public boolean isInSigWindow(int x, int y) The signature window is the
	 * whole logical area.
	 */

	public boolean isInSigWindow(int x, int y)
	{
		// The bounds are inclusive, so in a 2000 by 1000 logical area both 0,0 and 2000,1000 are
		// inside.
		return x >= 0 && y >= 0 && x <= params.tabletLogicalXSize && y <= params.tabletLogicalYSize;
	}

	/**
	 * public boolean addHotSpotPoint(int x, int y, long pressure) No hot spot is
	 * defined, so no point is taken.
	 */

	public boolean addHotSpotPoint(int x, int y, long pressure)
	{
		return false;
	}

	/**
	 * public void fireIfNewData() Runs the new data handler when points have
	 * come since the last call. Called on the reader thread only.
	 */

	public void fireIfNewData()
	{
		// With no new points since the last call nothing runs, so the handler sees each batch only
		// once.
		if (newData)
		{
			newData = false;
			onNewData.run();
		}
	}

	public synchronized void clear()
	{
		strokes.clear();
	}

	public synchronized int getNumberOfStrokes()
	{
		return strokes.size();
	}

	/**
	 * public void drawStrokes(Graphics g, int width, int height) Draws the
	 * strokes scaled from the logical size to width by height.
	 */

	public synchronized void drawStrokes(Graphics g, int width, int height)
	{
		for (List<Point> stroke : strokes)
		{
			Point last = null;
			for (Point p : stroke)
			{
				// Multiplying before dividing keeps precision: a 2000 by 1000 logical area drawn
				// at 400 by 200 turns point 1800,250 into 360,50. A logical size of 0 makes this
				// division throw ArithmeticException, so drawing stored points needs a loaded
				// model.
				Point next = new Point(p.x * width / params.tabletLogicalXSize, p.y * height / params.tabletLogicalYSize);
				// A stroke's first point is drawn as a dot
				if (last == null)
					last = next;
				g.drawLine(last.x, last.y, next.x, next.y);
				last = next;
			}
		}
	}
}
