/*
 * A drawing canvas that owns one TabletParameters, the SigDataType that holds the strokes, and the
 * TabletInterface that reads the pad. The model and port must be set before setTabletState(1)
 * opens the pad. The tablet's reader thread then adds points to SigDataType, which calls
 * newTabletData to queue a repaint and notify the listeners. clearTablet empties the strokes, and
 * sigImage scales them onto an image of the size given to setImageXSize and setImageYSize.
 */
package com.calretec.sigplus;

import com.calretec.sigplus.util.SigDataType;
import com.calretec.sigplus.util.TabletInterface;
import com.calretec.sigplus.util.TabletParameters;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SigPlus Class The signature pad as a component: it opens and closes the
 * tablet, takes the strokes through TabletInterface, paints them as they
 * arrive and makes an image of them.
 */

public class SigPlus extends Canvas
{
	private static final long serialVersionUID = 1L;
	// The parameters, the strokes and the tablet used for every open and close
	private final TabletParameters params = new TabletParameters();
	/**
	 * Field initializers run in textual order, so params exists before it is handed to SigDataType
	 * and TabletInterface.
	 */
	private final SigDataType sigData = new SigDataType(params, this::newTabletData);
	private final TabletInterface tablet = new TabletInterface(params, sigData);
	/**
	 * Copy-on-write lets the reader thread iterate over the listeners while another thread adds
	 * one.
	 */
	private final List<SigPlusListener> listeners = new CopyOnWriteArrayList<>();
	// 1 while the tablet is open, 0 otherwise
	private int tabletState = 0;
	private int imageXSize;
	private int imageYSize;

	public SigPlus()
	{
		setBackground(Color.white);
	}

	public void setTabletModel(String model)
	{
		params.setTabletModel(model);
	}

	public void setTabletComPort(String port)
	{
		params.tabletComPort = port;
	}

	/**
	 * public void setTabletState(int state) 1 opens the tablet, 0 closes it. A
	 * tablet that does not open leaves the state at 0.
	 */

	public void setTabletState(int state)
	{
		// 0 always closes, even a tablet that is already closed; 1 opens only from state 0, and
		// any other value does nothing.
		if (state == 0)
		{
			tablet.closeTablet();
			tabletState = 0;
		} else if (state == 1 && tabletState == 0 && tablet.openTablet())
			tabletState = 1;
	}

	public int getTabletState()
	{
		return tabletState;
	}

	public void clearTablet()
	{
		sigData.clear();
		repaint();
	}

	public int getNumberOfStrokes()
	{
		return sigData.getNumberOfStrokes();
	}

	public void setImageXSize(int size)
	{
		imageXSize = size;
	}

	public void setImageYSize(int size)
	{
		imageYSize = size;
	}

	/**
	 * public BufferedImage sigImage() The strokes in black on white, at the
	 * image size.
	 */

	public BufferedImage sigImage()
	{
		// Both sizes start at 0, and BufferedImage throws IllegalArgumentException for a zero
		// size, so both must be set first. At 400 by 200, a logical point 1800,250 lands at
		// 360,50.
		BufferedImage image = new BufferedImage(imageXSize, imageYSize, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, imageXSize, imageYSize);
		g.setColor(Color.black);
		sigData.drawStrokes(g, imageXSize, imageYSize);
		g.dispose();
		return image;
	}

	public void addSigPlusListener(SigPlusListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void paint(Graphics g)
	{
		g.setColor(Color.black);
		sigData.drawStrokes(g, getWidth(), getHeight());
	}

	/**
	 * Called on the tablet's reader thread when new points have come: the
	 * repaint is only queued, so this never waits on the event thread.
	 */

	private void newTabletData()
	{
		repaint();
		SigPlusEvent0 evt = new SigPlusEvent0(this);
		for (SigPlusListener listener : listeners)
			listener.handleNewTabletData(evt);
	}
}
