/*
 * The event that SigPlus builds for each notice of new data, with the pad as its source.
 */
package com.calretec.sigplus;

/**
 * The event passed to a SigPlusListener; its source is the SigPlus.
 */

public class SigPlusEvent0 extends java.util.EventObject
{
	private static final long serialVersionUID = 1L;

	public SigPlusEvent0(Object source)
	{
		super(source);
	}
}
