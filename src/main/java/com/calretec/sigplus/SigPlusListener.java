/*
 * Callbacks for SigPlus listeners; handleNewTabletData arrives on the tablet's reader thread, not
 * on the event thread.
 */
package com.calretec.sigplus;

/**
 * Listener for the events of a SigPlus.
 */

public interface SigPlusListener extends java.util.EventListener
{
	void handleTabletTimerEvent(SigPlusEvent0 evt);

	void handleNewTabletData(SigPlusEvent0 evt);

	void handleKeyPadData(SigPlusEvent0 evt);
}
