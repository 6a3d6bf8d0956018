/*
 * Plain settings shared by SigPlus, SigDataType and TabletInterface. setTabletModel fills the
 * geometry and timing for a known model, while the port and the other public fields are set
 * directly. The private format, rotation, capture mode and baud rate are read only through
 * getters, which tests override to try other formats and rotations.
 */
package com.calretec.sigplus.util;

/**
 * Tablet Parameters Class This class holds the settings of the tablet that
 * TabletInterface talks to, as set from the tablet model and port.
 */

public class TabletParameters
{
	// The port to open: HID..., USB..., NET:host or a serial port name
	public String tabletComPort;
	// The raw coordinate range of the tablet
	public int tabletXStart;
	public int tabletXStop;
	public int tabletYStart;
	public int tabletYStop;
	// The logical size that the raw range is scaled onto
	public int tabletLogicalXSize;
	public int tabletLogicalYSize;
	// The number of points averaged by the filter, 1 to 16
	public int tabletFilterPoints;
	// The number of pen near samples kept to start a stroke with
	public int tabletTimingAdvance;
	// Whether a serial port must show DSR to be taken as a tablet
	public boolean tabletComTest;
	// The LCD compression settings
	public int tabletLCDCompressMode;
	public int tabletLCDZCompressMode;
	public int tabletLCDSlowCompressionFactor;
	public int tabletLCDFastCompressionFactor;
	// 0 for the old packet format, 1 for the new one
	private int tabletFormat;
	// 0, 90, 180 or 270 degrees
	private int tabletRotationMode;
	private int tabletLCDCaptureMode;
	private int tabletBaudRate;

	/**
	 * public void setTabletModel(String model) Loads the parameters of a known
	 * model; any other name leaves them as they are.
	 */

	public void setTabletModel(String model)
	{
		// A null model makes the String switch throw NullPointerException.
		switch (model)
		{
		case "SignatureGem4X5":
			tabletFormat = 0;
			tabletRotationMode = 0;
			tabletLCDCaptureMode = 0;
			tabletBaudRate = 19200;
			tabletXStart = 0;
			// The raw range is twice the logical size on each axis, so scaling halves every
			// coordinate: raw 2000,1000 becomes logical 1000,500.
			tabletXStop = 4000;
			tabletYStart = 0;
			tabletYStop = 2000;
			tabletLogicalXSize = 2000;
			tabletLogicalYSize = 1000;
			// Averaging four points spreads a jump from 100 to 140 into steps of 10, as the filter
			// test shows.
			tabletFilterPoints = 4;
			tabletTimingAdvance = 0;
			break;
		}
	}

	public int getTabletFormat()
	{
		return tabletFormat;
	}

	public int getTabletRotationMode()
	{
		return tabletRotationMode;
	}

	public int getTabletLCDCaptureMode()
	{
		return tabletLCDCaptureMode;
	}

	public int getTabletBaudRate()
	{
		return tabletBaudRate;
	}
}
