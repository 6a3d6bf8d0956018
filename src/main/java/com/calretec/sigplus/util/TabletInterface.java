package com.calretec.sigplus.util;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;

/**
 * Tablet Interface Class This class is used to make the connection to the
 * tablet and to collect/process all the raw data and requests.
 */

public class TabletInterface implements Runnable, SerialPortEventListener
{

	// Set the number of filter points to use when filtering tablet samples

	private static final int MaxFilterPoints = 16;
	// Keep track of the current state of the pen using the following variables.
	private int penState;
	// keep a local copy of the last point we received
	private TabletPoint lastPoint;
	// Keep an array of saved samples that occurred before the pen downs
	private java.util.Vector<TabletPoint> savedSamples;
	// The array of filter points
	private TabletPoint filter[];
	// The index of the next point to use as the filter
	int nextFilterPoint;
	// The signature object that we are taking samples for
	private SigDataType theSig;
	// The tablet parameters object used for all tablet parameters
	public TabletParameters params;
	// A flag to tell the thread that it is time to die
	volatile boolean timeToDie;
	// Serial port identifier,the thing that serial port access revolves
	// around.
	static gnu.io.CommPortIdentifier portId;
	// The mechanism used for finding the COM ports
	static java.util.Enumeration portList;
	// The input stream used when reading data from a serial port
	java.io.InputStream inputStream;
	// The output stream used when writing data from a serial port
	java.io.OutputStream outputStream;
	// The Serial port used when reading/writing commands from a serial port
	gnu.io.SerialPort serialPort;
	// The thread that processes the tablet input
	Thread readThread;
	// The input buffer for the port.
	byte inputBuffer[];
	// The size of the input buffer.
	int inputBufferSize;
	// The head pointer of the data to be used in the input buffer
	int inputBufferHead;
	// The tail pointer for where to add data in the input buffer
	int inputBufferTail;
	// The status of the tablet... true for open, false for closed
	boolean tabletStatus;
	// The read buffer that is read from the port...
	byte readBuffer[];
	// Constants to hold all the states that is the penState.
	static final int WaitingForNear = 0;// Initial state, waiting for near
	static final int NearWaitingForPenDown = 1;
	static final int PenDownState = 2;
	static final int PenUpState = 3;
	// Define LCD modes.
	static final int LCDCapNone = 0; // LCD must be in Quiet mode
	static final int LCDCapDefault = 1; // LCD in Intelligent mode
	static final int LCDCapInk = 2; // LCD in Ink mode
	static final int LCDCapInkInvert = 3; // LCD in Ink-InvertMode
	// Define LCD Command. Note: only low 5 bits are significant
	static final byte LCDDefaultCmd = 4; // Set LCD to Smart Mode
	static final byte LCDInkCmd = 20; // Set LCD to Ink Mode
	static final byte LCDInkInvertCmd = 9; // Set LCD to Ink Invert Mode
	static final byte LCDKeyPadCmd = 11; // Set LCD to KeyPad Mode
	static final byte LCDWriteDisplayCmd = 7; // Windowed LCD write to Front
												// Screen
	static final byte LCDWriteHiddenCmd = 23; // Windowed LCD write to Back
												// Screen
	static final byte LCDWriteDisplayZCmd = 26; // Windowed LCD ZWrite to Front
												// Screen
	static final byte LCDWriteHiddenZCmd = 25; // Windowed LCD ZWrite to Back
												// Screen
	static final byte LCDRefreshCmd = 18; // Windowed LCD Refresh
	static final byte LCDQuietCmd = 17; // LCD Quiet command
	static final int LCDDestFore = 0;
	static final int LCDDestBack = 1;
	// Variables to note if we have a seria port tablet or a USB tablet!
	boolean serialTablet;
	SigUsb sigUsbInterface;
	static final int USBPenDown = 8;
	static final int USBPenNear = 4;
	boolean usbTablet;
	public int badPointCounter;
	boolean hidTablet;
	static final int LCDRetryCount = 2;
	static final int LCDWriteDelay = 10;
	long modelNumber;
	byte[] nonPointCmdBuffer;
	/**
	 * Volatile because the reader thread increments it while waitForNonPointCmdData polls it from
	 * the calling thread.
	 */
	volatile int nonPointCmdBytes;
	int serialInputState;
	long serialNumber;
	private static final int SigSocketPort = 47289;
	static final int SigSockLCDStream = 1;
	static final int SigSockTabletData = 0;
	boolean socketTablet;
	/**
	 * Packet type values taken from bits 2 to 4 of the status byte. Type 3 carries command
	 * replies, and type 2 carries model and serial numbers.
	 */
	static final int StatusCmdData = 3;
	static final int StatusSerialNoData = 2;
	java.net.Socket tabletSocket;
	/**
	 * Parser states of the serial and HID byte loops.
	 */
	static final int WaitForRestOfPacket = 2;
	static final int WaitForSecondByte = 1;
	static final int WaitForStartByte = 0;
	int compBufferSize;
	// The last pressure value reported by the tablet
	long currentPressure;
	/**
	 * The constructor, initializes all the needed variables!
	 */

	public TabletInterface(TabletParameters newParams, SigDataType newSig)
	{
		// save the parameter objects for later use
		params = newParams;
		theSig = newSig;
		penState = WaitingForNear;
		lastPoint = new TabletPoint();
		savedSamples = new java.util.Vector<>();
		filter = new TabletPoint[MaxFilterPoints];
		nextFilterPoint = 0;
		// set up the input buffer sizes and allocate some space for it.
		inputBufferSize = 8192;
		// Head and tail start equal, meaning empty.
		inputBufferHead = 0;
		inputBufferTail = 0;
		inputBuffer = new byte[inputBufferSize];
		// make my read buffer the same size for easy of use.
		readBuffer = new byte[inputBufferSize];
		// For safety say we do not have a serial tablet
		serialTablet = false;
		// make sure we do nto have a USB tablet!
		usbTablet = false;
		sigUsbInterface = null;
		// The next two variables have to do with retrieving the model number and
		// the serial number on init
		serialNumber = 0L;
		modelNumber = 0L;
		// Command replies are capped at 32 bytes.
		nonPointCmdBuffer = new byte[32];
		nonPointCmdBytes = 0;
		badPointCounter = 0;
		// set the start pressure to 0
		currentPressure = 0;
	}

	

	/**
	 * public boolean openTablet() Returns true on success. opens the tablet per
	 * the parameter information
	 */

	public boolean openTablet()
	{
		String typeOfTab;
		boolean rv;
		// Read in the tablet type first.
		typeOfTab = params.tabletComPort.substring(0, 3);
		rv = false;
		// set all the flags to false!
		serialTablet = false;
		usbTablet = false;
		hidTablet = false;
		socketTablet = false;
		// slow us down
		sleep(1);
		// tabletComPort must be at least three characters. USB, HID and NET prefixes pick those
		// transports; anything else is taken as a serial port name.
		if (typeOfTab.equals("USB"))
		{
			rv = openTabletUsb();
			if (rv)
				usbTablet = true;
		} else if (typeOfTab.equals("HID"))
		{
			rv = openTabletUsb();
			if (rv)
				hidTablet = true;
		} else if (typeOfTab.equals("NET"))
		{
			rv = openTabletSocket();
			if (rv)
				socketTablet = true;
		} else
		{
			rv = openTabletSerial();
			if (rv)
				serialTablet = true;
		}
		if (rv)
		{
			tabletStatus = true;
			// make sure that we do not killer out thread before we start it
			timeToDie = false;
			// get the thread start and read away
			readThread = new Thread(this);
			readThread.start();
			// make it a little higher priority
			readThread.setPriority(readThread.getPriority() + 1);
			// we don't really want to come back til she is really open!
			sleep(1);
		}
		return rv;
	}

	/**
	 * Public boolean closeTablet() close up the tablet!
	 */

	public boolean closeTablet()
	{
		// A closed tablet, or one with no transport flag set, returns false without waiting.
		if (tabletStatus == false)
			return false;
		// shutting down the serial tablet
		if (serialTablet)
		{
			try
			{
				inputStream.close();
				outputStream.close();
			} catch (IOException e)
			{
			}
			;
			serialPort.close();
			// Shutdown is a handshake: the input loop clears timeToDie as it returns, and the
			// caller spins until it does. This only ends while the reader thread is running.
			timeToDie = true; // say that it is time to shutdown
			tabletStatus = false; // we are now a closed tablet
			// wait here until the thread dies.
			while (timeToDie)
			{
				// waiting here for thread to die (the input loop will set
				// timeToDie to false)
				sleep(1);
			}
			return true;
		}
		// Shutting down a USB tablet
		else if (usbTablet || hidTablet)
		{
			sigUsbInterface.closeUsbPort(); // should cause some delay
			timeToDie = true; // say that it is time to shutdown
			tabletStatus = false; // we are now a closed tablet
			// wait here until the thread dies.
			while (timeToDie)
			{
				// waiting here for thread to die (the input loop will set
				// timeToDie to false)
				sleep(1);
			}
			return true; // obvious!
		} else if (socketTablet)
		{
			try
			{
				inputStream.close();
				outputStream.close();
				tabletSocket.close();
			} catch (java.io.IOException e)
			{
			}
			;
			timeToDie = true; // say that it is time to shutdown
			tabletStatus = false; // we are now a closed tablet
			// wait here until the thread dies.
			while (timeToDie)
			{
				// waiting here for thread to die (the input loop will set
				// timeToDie to false)
				sleep(1);
			}
			return true; // obvious!
		}
		return false;
	}

	/**
	 * public void run()
	 */

	public void run()
	{
		// If no transport flag is set, the thread ends immediately.
		if (usbTablet)
			processUsbInput();
		else if (serialTablet)
			processSerialInput();
		else if (hidTablet)
			processHidInput();
		else if (socketTablet)
			processSocketInput();
	}

	/**
	 * public void serialEvent(SerialPortEvent event)
	 * 
	 * method to handle all the interrupts that come from the serial port.
	 */

	public void serialEvent(SerialPortEvent event)
	{
		switch (event.getEventType())
		{
		case SerialPortEvent.DATA_AVAILABLE:
			try
			{
				// This runs on the serial library's event thread and only fills the ring. The
				// reader thread drains it through the synchronized buffer methods.
				while (inputStream.available() > 0)
				{
					int numBytes = inputStream.read(readBuffer);
					// Now add the bytes we have received to the input buffer
					addToInputBuffer(readBuffer, numBytes);
				}

			} catch (IOException e)
			{
			}
			break;
		}
		;
	}

	/**
	 * synchronized void addToInputBuffer(byte[] inBuff, int numBytes)
	 * 
	 * method to take bytes into the buffer.
	 */

	synchronized void addToInputBuffer(byte[] inBuff, int numBytes)
	{
		for (int i = 0; i < numBytes; i++)
		{
			inputBuffer[inputBufferTail] = inBuff[i];
			int tempTail = inputBufferTail;
			tempTail++;
			if (tempTail == inputBufferSize)
				tempTail = 0;
			// When the ring is full the tail is not advanced, so each further byte overwrites the
			// newest slot. Head equal to tail means empty, so at most inputBufferSize - 1 bytes
			// (8191) are held at once.
			if (tempTail != inputBufferHead)
				inputBufferTail = tempTail;
		}
	}

	/**
	 * synchronized int bytesInInputBuffer()
	 * 
	 * Function to tell the caller how many bytes are currently in the buffer.
	 */

	synchronized int bytesInInputBuffer()
	{
		// The count wraps around the ring. For example, head 8190 and tail 2 give -8188 + 8192 =
		// 4.
		int count = inputBufferTail - inputBufferHead;
		if (count < 0)
			return count + inputBufferSize;
		else
			return count;
	}

	/**
	 * synchronized byte getFromInputBuffer()
	 * 
	 * Function to return a byte from the input buffer.
	 */

	synchronized byte getFromInputBuffer()
	{
		byte value;
		// An empty buffer also yields 0, indistinguishable from a real zero byte, so callers check
		// bytesInInputBuffer first.
		if (inputBufferHead == inputBufferTail)
		{
			// we have an empty buffer return 0
			return 0;
		}
		value = inputBuffer[inputBufferHead++];
		if (inputBufferHead == inputBufferSize)
			inputBufferHead = 0;
		return value;
	}

	/**
	 * boolean isStartByte(byte value); This function is used to see if the byte
	 * is the start of a packet. That depends on the tablet format.
	 */

	boolean isStartByte(byte valueIn)
	{
		// Old format: any byte with bit 7 set starts a packet, since valid old-format data bytes
		// have bit 7 clear. New format: a byte starts a packet unless bits 4 to 6 equal 011.
		int value = valueIn & 0xff; // convert to integer
		// Old format!
		if (params.getTabletFormat() == 0)
		{
			if ((value & 0x80) != 0)
				return true;
		}
		// NEW format
		else
		{
			if ((value & 0x70) != 0x30)
				return true;
		}
		return false;
	}

	/**
	 * int convertCoordData(byte lsb, byte msb) ;
	 * 
	 * This function is used to return an integer value of the low and high
	 * bytes.
	 */
	int convertCoordData(byte lsb, byte msb)
	{
		int pos;
		// OLD tablet format
		if (params.getTabletFormat() == 0)
		{
			// Old format: 5 bits from msb and 7 from lsb make a 12-bit value. For example, msb
			// 0x03 and lsb 0x10 give 3 * 128 + 16 = 400.
			pos = msb & 0xff;
			pos &= 0x1f;
			pos <<= 7;
			pos = pos + (lsb & 0x7f);
		}
		// NEW format
		else
		{
			// Now lets de-combine the pos
			pos = msb & 0xff;
			// New format: 6 bits from each byte. For example, msb 0x45 and lsb 0x4A give 5 * 64 +
			// 10 = 330.
			pos &= 0x3f;
			pos <<= 6;
			pos += (lsb & 0x3f);
		}
		return pos;
	}

	/**
	 * boolean isPenDown (int status);
	 */

	boolean isPenDown(int status)
	{
		if ((status & 1) != 0)
			return true;
		else
			return false;
	}

	/**
	 * setPenDown(int status);
	 */

	int setPenDown(int status)
	{
		return (status | 1);
	}

	/**
	 * boolean isPenNear(int status);
	 */

	boolean isPenNear(int status)
	{
		// Now test it against the appropriate tablet format!
		// OLD format!!!
		if (params.getTabletFormat() == 0)
		{
			if ((status & 0x40) != 0)
				return true;
			else
				return false;
		}
		// NEW format
		else
		{
			if ((status & 4) != 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * int setPenNear(int status);
	 */

	int setPenNear(int status)
	{
		if (params.getTabletFormat() == 0)
			return status | 0x40;
		else
			return status | 4;
	}

	/**
	 * boolean isBadPacket (byte [] buffer);
	 */

	boolean isBadPacket(byte[] buffer)
	{
		// OLD format!!!!
		if (params.getTabletFormat() == 0)
		{
			// See if any sync bit is on
			if (((buffer[1] & 0x80) != 0) || ((buffer[2] & 0xe0) != 0) || ((buffer[3] & 0x80) != 0) || ((buffer[4]
					& 0xe0) != 0))
				return true;
			// Now test for the special points that we should never get but do
			// sometimes
			if (((buffer[1] & 0x7f) == 0x7f) && ((buffer[2] & 0x1f) == 0x1f) && ((buffer[3] & 0x7f) == 0x7f) && (
					(buffer[4] & 0x1f) == 0x1f))
			{
				// Now keep this for debugging if we need
				badPointCounter++;
				// Old format also rejects the all-ones coordinate pair (4095, 4095) and counts it
				// in badPointCounter.
				return true;
			}
			return false;
		}
		// See if the sync bits are set on the new format
		else
		{
			// In the new format each of bytes 1 to 4 must have its top two bits equal to 01. The
			// buffer must hold at least five bytes.
			if (((buffer[1] & 0xc0) != 0x40) || ((buffer[2] & 0xc0) != 0x40) || ((buffer[3] & 0xc0) != 0x40) || (
					(buffer[4] & 0xc0) != 0x40))
			{
				return true;
			} else
				return false;
		}
	}

	/**
	 * void scaleCoordData(TabletPoint tPoint);
	 * 
	 * This function is used to scale the device coordinates into logical
	 * coordinates
	 */

	void scaleCoordData(TabletPoint tPoint)
	{
		// Each axis maps [start, stop] onto [0, logical size], multiplying before dividing to keep
		// integer precision. For example, start 500, stop 3500, size 2000 and raw 2000 give 1500 *
		// 2000 / 3000 = 1000. Start and stop must differ or the division throws.
		int newX, newY;
		// Now we have to scale the numbers based on how we are rotated
		switch (params.getTabletRotationMode())
		{
		// Rotated 90 degrees, X and Y swapped
		case 90:
			// At 90 and 270 degrees tablet x drives logical y and tablet y drives logical x.
			newY = tPoint.x - params.tabletXStart;
			newY = newY * params.tabletLogicalYSize;
			newY = newY / (params.tabletXStop - params.tabletXStart);
			newX = tPoint.y - params.tabletYStop;
			newX = newX * params.tabletLogicalXSize;
			newX = newX / (params.tabletYStart - params.tabletYStop);
			break;
		// Rotated 180 degrees, X and Y both reversed
		case 180:
			// Subtracting stop and dividing by (start - stop) mirrors the axis, so raw stop maps
			// to 0.
			newX = tPoint.x - params.tabletXStop;
			newX = newX * params.tabletLogicalXSize;
			newX = newX / (params.tabletXStart - params.tabletXStop);
			newY = tPoint.y - params.tabletYStop;
			newY = newY * params.tabletLogicalYSize;
			newY = newY / (params.tabletYStart - params.tabletYStop);
			break;
		// Rotated 270 degrees, X and Y swapped
		case 270:
			newY = tPoint.x - params.tabletXStop;
			newY = newY * params.tabletLogicalYSize;
			newY = newY / (params.tabletXStart - params.tabletXStop);
			newX = tPoint.y - params.tabletYStart;
			newX = newX * params.tabletLogicalXSize;
			newX = newX / (params.tabletYStop - params.tabletYStart);
			break;
		// No rotations
		case 0:
		default:
			newX = tPoint.x - params.tabletXStart;
			newX = newX * params.tabletLogicalXSize;
			newX = newX / (params.tabletXStop - params.tabletXStart);
			newY = tPoint.y - params.tabletYStart;
			newY = newY * params.tabletLogicalYSize;
			newY = newY / (params.tabletYStop - params.tabletYStart);
			break;
		}
		// Raw points outside the calibrated range are clamped to the logical edges.
		if (newX < 0)
			newX = 0;
		if (newX > params.tabletLogicalXSize)
			newX = params.tabletLogicalXSize;
		tPoint.x = newX;
		if (newY < 0)
			newY = 0;
		if (newY > params.tabletLogicalYSize)
			newY = params.tabletLogicalYSize;
		tPoint.y = newY;
	}

	/**
	 * void processTabletSample(TabletPoint tPoint);
	 * 
	 * This function is used to process the state machine for the new tablet
	 * sample.
	 */

	void processTabletSample(TabletPoint tPoint)
	{
		// See which state we currently are in relative to where we are in
		// sig region.
		boolean inSigWindowNew = theSig.isInSigWindow(tPoint.x, tPoint.y);
		// Both window tests must be taken before the switch. lastPoint is replaced only after it,
		// so "old" always means the previous sample.
		boolean inSigWindowOld = theSig.isInSigWindow(lastPoint.x, lastPoint.y);
		// Now lets do the switch
		switch (penState)
		{
		//////////////////////////////// STATE 0 ////////////////////////////////
		// Initial state we are waiting for the pen to be near the tablet
		case WaitingForNear:
			if (isPenNear(tPoint.status) || isPenDown(tPoint.status))
			{
				// We have seen a pen near, go to the pen down waiting state
				penState = NearWaitingForPenDown;
			}
			break;
		//////////////////////////////// STATE 1 ////////////////////////////////
		// We have seen a pen near event, so now wait for the pen down!
		case NearWaitingForPenDown:
			// See if the pen is down, and if it is dying down and stroke!
			if (isPenDown(tPoint.status))
			{
				// The pen is down fore mode!
				penState = PenDownState;
				// Now save the current point and call the pen down routine...
				// also...
				// Dump the saved routines
				savedSamples.addElement(tPoint);
				// The first saved sample that onPenDown accepts starts the stroke. Samples taken
				// by a hot spot return false and are dropped. If none is accepted, no stroke
				// starts.
				while (savedSamples.size() > 0)
				{
					// We need to dump off the data
					TabletPoint samp = savedSamples.elementAt(0);
					// Now we have to add the sample to the filter routine
					savedSamples.removeElementAt(0);
					// Now throw down the point to the cruncher
					if (onPenDown(samp))
						break;
				}
				// Dump out all the extra samples
				while (savedSamples.size() > 0)
				{
					// The remaining saved samples are fed as moves of the stroke just started.
					TabletPoint samp = savedSamples.elementAt(0);
					savedSamples.removeElementAt(0);
					onPenMove(samp);
				}
			}
			// See if we should go back to waiting for near!
			else
				if (isPenNear(tPoint.status) == false)
				{
					// go back to waiting for near
					penState = WaitingForNear;
				}
				// It is near, so save the point!
				else
				{
					// Now just add the sample to the saved points, only using
					// the number anticipated
					savedSamples.addElement(tPoint);
					// Up to tabletTimingAdvance near samples are kept, so a stroke can begin a few
					// samples before contact. With 0, only the pen-down sample itself is used.
					while (savedSamples.size() > params.tabletTimingAdvance)
					{
						// We need to dump off the data
						savedSamples.removeElementAt(0);
					}
				}
			break;
		//////////////////////////////// STATE 2 ////////////////////////////////
		// After waiting for near, and pen down, we are actually drawing
		case PenDownState:
			// See if we are and/or we were in the image region!
			if (inSigWindowOld || inSigWindowNew)
			{
				// We have switched to inside the region!
				if (inSigWindowNew && !inSigWindowOld)
				{
					// We just went inside the region, so treat it like a pen
					// down!
					onPenDown(tPoint);
					// Re-entering the signature window starts a fresh stroke without leaving the
					// pen-down state.
					break;
				}
				// We have moved from in to out side of the signature region!
				else
					if (!inSigWindowNew && inSigWindowOld)
					{
						// we have dropped outside the sig region, end the
						// stroke!
						// Now we are back to the pen up!
						penState = PenUpState;
						// Leaving the window ends the stroke as if the pen had lifted. Returning
						// to the window while still down starts a new one from PenUpState.
						onPenUp(tPoint);
						break;
					}
			}
			// See if the pen is up after being down!
			if (!isPenDown(tPoint.status))
			{
				// We have a stroke and new states!
				penState = PenUpState;
				// just do the normal pen up crunching!
				onPenUp(tPoint);
			}
			// Do we have a new point, make sure it is not the same as the last
			// one!
			else
				if (samplesAreDifferent(tPoint, lastPoint))
				{
					// The points differ, so add the pen movement!
					onPenMove(tPoint);
				}
			break;
		///////////////////////////////// STATE 3 ////////////////////////////////
		// We have just finished a stroke.
		case PenUpState:
			// See if the pen has gone down again (really quickly!)
			if (isPenDown(tPoint.status))
			{
				// The pen is down fore mode!
				penState = PenDownState;
				// Start a new stroke with the current point
				onPenDown(tPoint);
			}
			// See if it is still near, if not goto the waiting for near mode
			else
				if (!isPenNear(tPoint.status))
				{
					// go back to waiting for near
					penState = WaitingForNear;
				}
			break;
		////////////////////////////// STATE OTHER ??? ///////////////////////////
		default:
			// Didn't have a good state... Just keep it near...
			break;
		}
		// Now save away the last point!
		lastPoint = tPoint;
	}

	/**
	 * boolean samplesAreDifferent(TabletPoint first, TabletPoint second);
	 * 
	 * Always reports the samples as different.
	 */

	boolean samplesAreDifferent(TabletPoint first, TabletPoint second)
	{
		return true;
	}

	/**
	 * void onPenUp(TabletPoint tPoint);
	 * 
	 * This function is called for the last point of every stroke. The point is
	 * run through the filter once per filter point so the stroke ends on it.
	 */

	void onPenUp(TabletPoint tPoint)
	{
		if (theSig.addHotSpotPoint(tPoint.x, tPoint.y, currentPressure))
			return;
		// Feeding the lift point once per filter slot fills the whole ring with it, so the
		// stroke's last filtered point lands on the lift point itself.
		for (int i = 0; i < params.tabletFilterPoints; i++)
		{
			TabletPoint filteredPoint = filterPoint(tPoint);
			addPointToCurrentStroke(filteredPoint);
		}
	}

	/**
	 * void onPenMove(TabletPoint tPoint);
	 * 
	 * This function is called to filter and indeed add a point to the current
	 * stroke!
	 */

	void onPenMove(TabletPoint tPoint)
	{
		if (theSig.addHotSpotPoint(tPoint.x, tPoint.y, currentPressure))
			return;
		TabletPoint filteredPoint;
		filteredPoint = filterPoint(tPoint);
		addPointToCurrentStroke(filteredPoint);
	}

	/**
	 * void initializeFilter(TabletPoint tPoint);
	 * 
	 * This function is used to initialize the filter with the point. This is
	 * called whenever a new stroke takes place.
	 */

	void initializeFilter(TabletPoint tPoint)
	{
		// Fill every filter slot with the point
		for (int i = 0; i < params.tabletFilterPoints; i++)
		{
			// tabletFilterPoints must be 1 to MaxFilterPoints (16). The ring and the divisor in
			// filterPoint both use it, and 0 would divide by zero.
			filter[i] = tPoint;
		}
		// Clear the next filter point counter
		nextFilterPoint = 0;
	}

	/**
	 * TabletPoint filterPoint(TabletPoint tPoint);
	 * 
	 * This function is used to take the incoming point and filter it against
	 * the others in the list and return the filtered point.
	 */

	TabletPoint filterPoint(TabletPoint tPoint)
	{
		TabletPoint value = new TabletPoint();
		int x = 0;
		int y = 0;
		// Now save the point into the table and add it to the above table that
		// is kept...
		filter[nextFilterPoint++] = tPoint;
		// Loop the ring if we have more than the filters
		if (nextFilterPoint == params.tabletFilterPoints)
			nextFilterPoint = 0;
		// Be simple minded... do the filter straight
		for (int i = 0; i < params.tabletFilterPoints; i++)
		{
			// This is a moving average over the ring. For example, with 4 slots all at x 100, a
			// new x 140 gives 440 / 4 = 110.
			x = x + filter[i].x;
			y = y + filter[i].y;
		}
		// get the x & y value
		value.x = x / params.tabletFilterPoints;
		value.y = y / params.tabletFilterPoints;
		// For now the status is just the status of the last point!
		value.status = tPoint.status;
		// Return the point
		return value;
	}

	/**
	 * void newStroke();
	 */

	void newStroke()
	{
		if (theSig != null)
			theSig.addNewStroke();
	}

	/**
	 * void addPointToCurrentStroke(TabletPoint tPoint);
	 */

	void addPointToCurrentStroke(TabletPoint tPoint)
	{
		if (theSig != null)
			// Now throw point to all points
			theSig.addNewPoint(tPoint.x, tPoint.y, currentPressure);
	}

	/**
	 * boolean lcdSetWindow(int xPos, int yPos, int xSize, int ySize);
	 * 
	 * This function is used to define the window.
	 */

	public boolean lcdSetWindow(int xPos, int yPos, int xSize, int ySize)
	{
		LCDWindowedCmdType cmd;
		// Get the command ready to go
		cmd = new LCDWindowedCmdType();
		// build the command now!
		cmd.setCmd(LCDKeyPadCmd);
		cmd.setMode(0);
		cmd.setXPos(xPos);
		cmd.setYPos(yPos);
		cmd.setXSize(xSize);
		cmd.setYSize(ySize);
		// Open the tablet
		boolean rv;
		// If the tablet was closed, it is opened just for this command and closed again
		// afterwards, which starts and stops the reader thread.
		boolean oldStatus = tabletStatus;
		if (oldStatus != true)
			openTablet();
		rv = lcdSendCommand(cmd);
		// Close the tablet again if it was closed before
		if (oldStatus != true)
			closeTablet();
		return rv;
	}

	/**
	 * boolean lcdRefresh(int mode, int xPos, int yPos, int xSize, int ySize);
	 * 
	 * This function is used to send a window refresh request to the tablet.
	 */

	public boolean lcdRefresh(int mode, int xPos, int yPos, int xSize, int ySize)
	{
		LCDWindowedCmdType cmd;
		// Get the command ready to go
		cmd = new LCDWindowedCmdType();
		// build the command now!
		cmd.setCmd(LCDRefreshCmd);
		cmd.setMode(mode);
		cmd.setXPos(xPos);
		cmd.setYPos(yPos);
		// The xSize is always rounded up to a multiple of 8
		cmd.setXSize(((xSize + 7) / 8) * 8);
		cmd.setYSize(ySize);
		// Open the tablet
		boolean rv;
		boolean oldStatus = tabletStatus;
		if (oldStatus != true)
			openTablet();
		// The capture mode is reapplied after the refresh wait by lcdTabletSetup.
		rv = lcdSendCommand(cmd);
		// the refresh may take a while, so let's wait 100ms!
		sleep(100);
		// Now we reset this puppy!
		lcdTabletSetup();
		// Close the tablet again if it was closed before
		if (oldStatus != true)
			closeTablet();
		return rv;
	}

	/**
	 * void lcdTabletSetup()
	 * 
	 * This function is used to set up the tablet and see if it is alive its
	 * capture mode is to the right parameters.
	 */

	public void lcdTabletSetup()
	{
		byte[] cmdStr;
		int capMode = params.getTabletLCDCaptureMode();
		byte cmdCode;
		switch (capMode)
		{
		// Quiet capture mode, and any unknown mode value, sends nothing to the tablet.
		case LCDCapNone:
			return;
		case LCDCapDefault:
			cmdCode = LCDDefaultCmd;
			break;
		case LCDCapInk:
			cmdCode = LCDInkCmd;
			break;
		case LCDCapInkInvert:
			cmdCode = LCDInkInvertCmd;
			break;
		default:
			return;
		}
		cmdStr = new byte[1];
		// Quiet the tablet first
		cmdStr[0] = LCDQuietCmd;
		// The lcd setup initialize loop...
		for (int i = 0; i < LCDRetryCount; i++)
		{
			// Say how many bytes we have
			int bufferBytes = bytesInInputBuffer();
			writeCommand(cmdStr);
			sleep(LCDWriteDelay);
			// See if the buffer is empty
			if (bufferBytes == bytesInInputBuffer())
				break;
		}
		// Now reset the buffer!
		resetSerialInputState();
		// The buffer is cleared before the mode command goes out, so its echo lands in slot 0.
		resetNonPointCmdBuffer();
		// Now setup the actual command!
		cmdStr[0] = cmdCode;
		// Now get the command structure setup!
		writeCommand(cmdStr);
		// See if we were not 1st byte of the response, we might be bad!
		if (waitForNonPointCmdData(200, 1))
		{
			if (nonPointCmdBuffer[0] != cmdStr[0])
			{
			}
		}
	}

	/**
	 * boolean lcdSendCommand(LCDWindowedCmdType cmd);
	 * 
	 * This function is used to send a command to the tablet and wait for an
	 * expected response.
	 */

	public boolean lcdSendCommand(LCDWindowedCmdType cmd)
	{
		// The checksum is the low 8 bits of the byte sum. Summing signed bytes gives the same low
		// 8 bits as an unsigned sum: 0x14 + 0xF0 adds 20 + (-16) = 4, and 20 + 240 = 260 also
		// masks to 4.
		int cSumCalc = 0;
		int size = cmd.cmdSize;
		// Calculate the checksum
		for (int i = 0; i < size; i++)
			cSumCalc += cmd.cmdBuffer[i];
		cSumCalc = cSumCalc & 0xff;
		byte[] cmdStr;
		cmdStr = new byte[1];
		// Quiet the tablet first
		cmdStr[0] = LCDQuietCmd;
		// The lcd setup initialize loop...
		for (int i = 0; i < LCDRetryCount; i++)
		{
			// Say how many bytes we have
			int bufferBytes = bytesInInputBuffer();
			// Quiet is resent up to LCDRetryCount times. The loop stops as soon as no new bytes
			// arrive during one 10 ms wait, meaning the tablet has stopped streaming points.
			writeCommand(cmdStr);
			sleep(LCDWriteDelay);
			// See if the buffer is empty
			if (bufferBytes == bytesInInputBuffer())
				break;
		}
		// Now reset the buffer!
		resetSerialInputState();
		// Resetting the parser state and the reply count here makes the tablet's answer to the
		// next command the first byte collected in nonPointCmdBuffer.
		resetNonPointCmdBuffer();
		// Now DO the actual command!
		// Now get the command structure setup!
		writeCommand(cmd.cmdBuffer);
		// The tablet answers with the checksum of the command
		if (waitForNonPointCmdData(200, 1) == false)
			return false;
		if ((nonPointCmdBuffer[0] & 0xff) != cSumCalc)
			return false;
		return true;
	}

	/**
	 * boolean lcdSendGraphic(int dest, int mode, int xPos, int yPos, int xSize,
	 * int ySize, byte [] bitmapData, int bitmapSize);
	 * 
	 * This function is used to send a graphic to the tablet/pen display.
	 */

	boolean lcdSendGraphic(int dest, int mode, int xPos, int yPos, int xSize, int ySize, byte[] bitmapData, int
			bitmapSize)
	{
		byte[] compDataBuffer;
		// lcdCompressBoth sets compBufferSize as a side effect. It must run before the
		// LCDWindowedCmdType below is sized from that field.
		compDataBuffer = lcdCompressBoth(bitmapData, mode, bitmapSize);
		// Now actually do the write of data using the new compressed data
		LCDWindowedCmdType cmd = new LCDWindowedCmdType(compBufferSize);
		// build the command now!
		if (params.tabletLCDCompressMode == 0)
			if (dest == LCDDestFore)
				cmd.setCmd(LCDWriteDisplayCmd);
			else
				cmd.setCmd(LCDWriteHiddenCmd);
		else
		{
			if (dest == LCDDestFore)
				cmd.setCmd((byte) (LCDWriteDisplayCmd + 1));
			else
				cmd.setCmd((byte) (LCDWriteHiddenCmd + 1));
			// The zlib write commands replace the run-length ones (write command + 1) whenever
			// zlib compression is on.
			if (params.tabletLCDZCompressMode != 0)
				if (dest == LCDDestFore)
					cmd.setCmd(LCDWriteDisplayZCmd);
				else
					cmd.setCmd(LCDWriteHiddenZCmd);
		}
		cmd.setMode(mode);
		cmd.setXPos(xPos);
		cmd.setYPos(yPos);
		cmd.setXSize(xSize);
		cmd.setYSize(ySize);
		cmd.setData(compDataBuffer);
		// Actually send the command down
		return lcdSendCommand(cmd);
	}

	/**
	 * public boolean isRI();
	 */

	public boolean isRI()
	{
		return serialPort.isRI();
	}

	/**
	 * public boolean openTabletSerial();
	 */

	public boolean openTabletSerial()
	{
		// Start out blank for return of the communication port
		tabletStatus = false;
		// Now get the port open for talking!
		try
		{
			portId = gnu.io.CommPortIdentifier.getPortIdentifier(params.tabletComPort);
		} catch (Exception e)
		{
			return tabletStatus;
		}
		try
		{
			// Waits up to 2000 ms for the port if another owner holds it.
			serialPort = (gnu.io.SerialPort) portId.open("SigPlustabletInterface", 2000);
		} catch (Exception e)
		{
			return tabletStatus;
		}
		// Make sure we actually got a pport back!
		if ((serialPort == null))
			return tabletStatus;
		// Now test for the port actually having the proper lines open for
		// access.
		if (params.tabletComTest)
			if (isDSR() == false)
			{
				// With tabletComTest set, a port without DSR asserted is closed and the open
				// fails.
				serialPort.close(); // for bad COM port stuff
				return tabletStatus;
			}
		// Now get the input and output streams going
		try
		{
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		} catch (java.io.IOException e)
		{
		}
		// add serial event listener to the class
		try
		{
			serialPort.addEventListener(this);
		} catch (java.util.TooManyListenersException e)
		{
		}
		// Serial input arrives only through serialEvent, so data-available notification must be on
		// for the reader thread to see any bytes.
		serialPort.notifyOnDataAvailable(true);
		// Now set up the serial port to talk like we actually want!
		try
		{
			params.getTabletBaudRate();
			// Let the baud set properly
			sleep(10);
			// Old-format tablets use 8 data bits, new-format tablets 7, both with odd parity.
			if (params.getTabletFormat() == 0)
				serialPort.setSerialPortParams(params.getTabletBaudRate(), gnu.io.SerialPort.DATABITS_8,
						gnu.io.SerialPort.STOPBITS_1, gnu.io.SerialPort.PARITY_ODD);
			else
				serialPort.setSerialPortParams(params.getTabletBaudRate(), gnu.io.SerialPort.DATABITS_7,
						gnu.io.SerialPort.STOPBITS_1, gnu.io.SerialPort.PARITY_ODD);
			// Let the port open!
			sleep(10);
			// Now read a lot for when the calls get slow!
			serialPort.setInputBufferSize(32768);
		} catch (gnu.io.UnsupportedCommOperationException e)
		{
			// A port that rejects the baud rate or format is closed and the open fails.
			serialPort.close();
			return tabletStatus;
		}
		tabletStatus = true;
		return (tabletStatus);
	}
	
	/**
	 * Open the USB tablet/LCD pair.
	 */
	public boolean openTabletUsb()
	{
		// The USB interface object is created once and reused across opens.
		if (sigUsbInterface == null)
			sigUsbInterface = new SigUsb();
		if (sigUsbInterface.openUsbPort(params.tabletComPort) == false)
			tabletStatus = false;
		else
			tabletStatus = true;
		return tabletStatus;
	}

	/**
	 * public long getTabletModelNumber(); This function is used to retrieve the
	 * tablet model number.
	 */

	public long getTabletModelNumber()
	{
		byte[] cmdStr;
		// The field is reset and then filled by the reader thread when the reply packet arrives
		// through processNonPointData. The 100 ms sleep is the only wait, so 0 comes back if the
		// tablet is closed or answers late.
		modelNumber = 0L;
		cmdStr = new byte[1];
		cmdStr[0] = 0; // request pointer
		// let's make sure we are active for this one!
		if (tabletStatus == true)
		{
			// Now send the command and give the tablet time to answer
			writeCommand(cmdStr);
			sleep(100);
		}
		return modelNumber;
	}

	/**
	 * public long getTabletSerialNumber(); This function is used to retrieve
	 * the tablet serial number.
	 */

	public long getTabletSerialNumber()
	{
		byte[] cmdStr;
		// The same request byte is sent as for the model number; both fields are filled from the
		// one reply packet.
		serialNumber = 0L;
		cmdStr = new byte[1];
		cmdStr[0] = 0; // request pointer
		// let's make sure we are active for this one!
		if (tabletStatus == true)
		{
			// Now send the command and give the tablet time to answer
			writeCommand(cmdStr);
			sleep(100);
		}
		return serialNumber;
	}

	/**
	 * public boolean isDSR();
	 */

	public boolean isDSR()
	{
		return serialPort.isDSR();
	}

	/**
	 * public boolean isSerialPenData(byte statusByte);
	 */

	public boolean isSerialPenData(byte statusByte)
	{
		// The packet type is bits 2 to 4 of the status byte. Types 0, 1 and 4 carry pen samples;
		// the rest go to non-point handling.
		switch (statusByte)
		{
		case 0:
			return true;
		case 1:
			return true;
		case StatusSerialNoData:
			return false;
		case StatusCmdData:
			return false;
		case 4:
			return true;
		case 5:
			return false;
		case 6:
			return false;
		case 7:
			return false;
		}
		return false;
	}

	/**
	 * public byte [] lcdSendCmdString(byte [] cmdString, int returnCount, long
	 * timeOut);
	 */

	public byte[] lcdSendCmdString(byte[] cmdString, int returnCount, long timeOut)
	{
		byte returnData[] = new byte[returnCount];
		// Send the command out the port
		writeCommand(cmdString);
		// Wait for data if we were told to, and then return if we timed out!
		if ((returnCount > 0) && (waitForNonPointCmdData(timeOut, returnCount)) == true)
		{
			// Bytes already in the reply buffer count toward returnCount, because the buffer is
			// not reset here. A returnCount of 0 or less returns null.
			for (int i = 0; i < returnCount; i++)
				returnData[i] = nonPointCmdBuffer[i];
		} else
			return null;
		return returnData;
	}

	/**
	 * boolean onPenDown(TabletPoint tPoint);
	 * 
	 * This function is called when the pen must be down!
	 */

	boolean onPenDown(TabletPoint tPoint)
	{
		// The filter is seeded before the hot spot check, so a hot spot touch also resets it.
		// Returning false lets the caller try the next saved sample.
		initializeFilter(tPoint);
		if (theSig.addHotSpotPoint(tPoint.x, tPoint.y, currentPressure))
			return false;
		newStroke();
		addPointToCurrentStroke(tPoint);
		return true;
	}

	/**
	 * public boolean openTabletSocket();
	 */

	public boolean openTabletSocket()
	{
		java.net.InetAddress tabAddress;
		// The host follows a four-character NET prefix and separator, so tabletComPort must be at
		// least four characters. The port number is fixed.
		String ipAddress = params.tabletComPort.substring(4);
		// Get the inet address from the name
		try
		{
			tabAddress = java.net.InetAddress.getByName(ipAddress);
		} catch (Exception e)
		{
			return false;
		}
		// Create the socket
		try
		{
			tabletSocket = new java.net.Socket(tabAddress, SigSocketPort);
		} catch (Exception e)
		{
			return false;
		}
		// Get the streams
		try
		{
			inputStream = tabletSocket.getInputStream();
			outputStream = tabletSocket.getOutputStream();
		} catch (Exception e)
		{
			try
			{
				tabletSocket.close();
			} catch (Exception x)
			{
			}
			;
			return false;
		}
		return true;
	}

	/**
	 * public void processHidInput();
	 * 
	 * Take input back from the HID interface and process it just like the
	 * serial form we all know and love!!
	 */

	public void processHidInput()
	{
		byte[] scratch = new byte[5];
		byte lastByte = 0;
		int serialPacketIndex = 0;
		int pointsSinceLastSleep = 0;
		// start out in the safe state!
		serialInputState = WaitForStartByte;
		// Do this forever! or until time to die shows up!
		while (true)
		{
			int bytesInBuffer;
			// see if it is time to die
			if (timeToDie)
			{
				timeToDie = false;
				return;
			}
			// See if we have data to process
			bytesInBuffer = bytesInInputBuffer();
			if (bytesInBuffer == 0)
			{
				// We are not doing anything, fire the previous if needed
				if (theSig != null)
				{
					theSig.fireIfNewData();
				}
				sleep(20);
				///////////////////////////////////////
				// See if we have data from the USB HID bytes!
				byte[] temp = sigUsbInterface.getSerialData();
				// With HID, serial-format bytes arrive only when polled here, after the ring has
				// drained.
				if (temp != null && temp.length > 0)
				{
					addToInputBuffer(temp, temp.length);
				}
				/////////////////////////////////////////////////
				// If it is a serial command data thing, process it props
				// (it isn't looked for very often)
				if (serialInputState == WaitForSecondByte)
				{
					// A start byte still waiting for its second byte after an idle pass is taken
					// as a one-byte command reply.
					processSerialCmdData(lastByte);
					serialInputState = WaitForStartByte;
				}
				// go back around for more data
				continue;
			}
			// Now actually get something out of the data!
			bytesInBuffer = bytesInInputBuffer();
			if (bytesInBuffer == 0)
				continue;
			// Now get data from the buffer!
			byte thisByte = getFromInputBuffer();
			// see which state we are in and then act accord with that state!
			// Wait for the first start byte for the tablet to come in
			if (serialInputState == WaitForStartByte)
			{
				// We have a good tablet value! Save the first byte!
				if (isStartByte(thisByte))
				{
					lastByte = thisByte;
					// Now we need to wait for the second byte
					serialInputState = WaitForSecondByte;
				}
				// We didn't have good data! Just pass it down as a non-point
				else
				{
					processSerialCmdData(thisByte);
				}
			}
			// We are now waiting for the second byte... we know if we have
			// another start packet we just
			// dump off of the last and resync, or if it is just data we process
			// accordingly...
			else
				if (serialInputState == WaitForSecondByte)
				{
					// Well this time we have reevaluated and found a new
					// packet... dump the
					// last one off, and then go into the next building state
					if (isStartByte(thisByte))
					{
						// dump off the last pit-less data... it is all we get!
						processSerialCmdData(lastByte);
						// Reset state of buidling the new packet
						scratch[0] = thisByte;
						serialPacketIndex = 1;
						// Now go wait for the rest of the packet
						serialInputState = WaitForRestOfPacket;
					} else
					{
						// We are good to go
						scratch[0] = lastByte;
						// add the current byte
						scratch[1] = thisByte;
						serialPacketIndex = 2;
						// We now know we have enough
						serialInputState = WaitForRestOfPacket;
					}
				} else
				{
					// We now process this as part of
					if (serialPacketIndex >= 5)
					{
						serialInputState = WaitForStartByte;
						continue;
					}
					scratch[serialPacketIndex++] = thisByte;
					// Ok we have five bytes for a good packet. Lets do something
					// with this puppy.
					if (serialPacketIndex == 5)
					{
						// Now need to do the cycle routine
						serialInputState = WaitForStartByte;
						// Now setup our actual angle points
						int x = convertCoordData(scratch[1], scratch[2]);
						int y = convertCoordData(scratch[3], scratch[4]);
						// A packet is five bytes: status, then x low, x high, y low and y high.
						int status = scratch[0] & 0xff;
						// Now we need to make sure we have a good packet
						if (isBadPacket(scratch) == false)
						{
							// See if the data is serial non-point data, if so
							// send it to the
							// non-point data handling
							if (isSerialPenData((byte) ((scratch[0] >> 2) & 0x7)) == false)
							{
								// Pressure sits in bytes 3 and 4 of a type 7 packet. In this HID
								// loop the packet also goes on to the non-point handler.
								if (isSerialPressureData((byte) ((scratch[0] >> 2) & 0x7)))
									currentPressure = convertPressureData(scratch[3], scratch[4]);
								// Handle all other points
								sendSerialNPData(scratch[0], x, y);
								continue;
							}
							// We have pen data... so crunch it!
							TabletPoint tPoint = new TabletPoint(x, y, status);
							// Now scale and save the data
							scaleCoordData(tPoint);
							// the data!
							processTabletSample(tPoint);
							// Try to insert this data into the points
							if (theSig != null)
							{
								theSig.fireIfNewData();
							}
							// see if we should sleep b/c we have been cranking
							// along with
							// data!
							if (++pointsSinceLastSleep > 10)
							{
								// we have been processing a lot, so please
								// stop for a bit!
								sleep(20);
								pointsSinceLastSleep = 0;
							}
						}
					}
				}
		}
	}

	/**
	 * public void processNonPointData(int statusPacketType, byte []
	 * statusPacketData);
	 */

	public void processNonPointData(int statusPacketType, byte[] statusPacketData)
	{
		switch (statusPacketType)
		{
		// Read out the tablet model and serial numbers!
		case StatusSerialNoData:
			// The model number is the top 6 bits of byte 0. The serial number is the low 2 bits of
			// byte 0 followed by bytes 1 and 2, giving 18 bits. For example, bytes 05 12 34 give
			// model 1 and serial 0x11234 = 70196.
			modelNumber = (statusPacketData[0] & 0xfc) >> 2;
			serialNumber = statusPacketData[0] & 3;
			serialNumber <<= 8;
			serialNumber |= statusPacketData[1] & 0xff;
			serialNumber <<= 8;
			serialNumber |= statusPacketData[2] & 0xff;
			serialNumber &= 0x3ffffL;
			break;
		// Handle the command return data
		case StatusCmdData:
			// Only the third byte of a command record is kept. Bytes past the 32-byte buffer are
			// dropped, so a wait for more than 32 bytes can only time out.
			if (nonPointCmdBytes < nonPointCmdBuffer.length)
				nonPointCmdBuffer[nonPointCmdBytes++] = statusPacketData[2];
			break;
		// Dump off all other non packet data
		default:
			break;
		}
	}

	/**
	 * processSerialCmdData(byte cmdByte);
	 */

	public void processSerialCmdData(byte cmdByte)
	{
		// A lone byte is wrapped as a command-data record with the byte in slot 2, where
		// processNonPointData reads it.
		byte[] cmdBytes = new byte[3];
		// Format the command data in a manner that we expect if we were just
		// getting this object over a serial port request
		cmdBytes[0] = 1; // correct type
		cmdBytes[1] = LCDQuietCmd;
		cmdBytes[2] = cmdByte;
		// Now process that sucker!
		processNonPointData(StatusCmdData, cmdBytes);
	}

	/**
	 * public void processSerialInput();
	 * 
	 * Take input back from the serial interface and process it just like the
	 * HID data.
	 */

	public void processSerialInput()
	{
		byte[] scratch = new byte[5];
		byte lastByte = 0;
		int serialPacketIndex = 0;
		int pointsSinceLastSleep = 0;
		// start out in the safe state!
		serialInputState = WaitForStartByte;
		// Do this forever! or until time to die shows up!
		while (true)
		{
			int bytesInBuffer;
			// see if it is time to die
			if (timeToDie)
			{
				timeToDie = false;
				return;
			}
			// See if we have data to process
			bytesInBuffer = bytesInInputBuffer();
			// check here for the serial if we have had a stale packet...
			if (bytesInBuffer == 0)
			{
				// See if it is safe to fire data
				if (theSig != null)
				{
					theSig.fireIfNewData();
				}
				// sleep here for a little time!
				sleep(20);
				// see if we have a potential stale cmd packet in the processor
				// if so, then process it
				if (serialInputState == WaitForSecondByte)
				{
					// If nothing has arrived after 20 ms, the pending start byte is taken to be a
					// one-byte command reply rather than the head of a packet.
					bytesInBuffer = bytesInInputBuffer();
					if (bytesInBuffer == 0)
					// We are waiting on a second byte that won't likely ever
					// get there. So let's just process this one as a command!
					{
						// Process what we received as a command piece of data
						processSerialCmdData(lastByte);
						serialInputState = WaitForStartByte;
					}
				}
				// go back around for more data
				continue;
			}
			// Now actually get something out of the data!
			// Now get data from the buffer!
			byte thisByte = getFromInputBuffer();
			// see which state we are in and then act accord with that state!
			if (serialInputState == WaitForStartByte)
			{
				// We have a good tablet value! Save the first byte!
				if (isStartByte(thisByte))
				{
					lastByte = thisByte;
					// Now we need to wait for the second byte
					serialInputState = WaitForSecondByte;
				}
				// We didn't have good data! Just pass it down as a non-point
				else
				{
					processSerialCmdData(thisByte);
				}
			} else
				if (serialInputState == WaitForSecondByte)
				{
					// Well this time we have reevaluated and found a new
					// packet... dump the
					// last one off, and then go into the next building state
					if (isStartByte(thisByte))
					{
						// dump off the last pit-less data... it is all we get!
						processSerialCmdData(lastByte);
						// Reset state of buidling the new packet
						scratch[0] = thisByte;
						serialPacketIndex = 1;
						// Now go wait for the rest of the packet
						serialInputState = WaitForRestOfPacket;
					}
					// The second byte belongs to the packet
					else
					{
						scratch[0] = lastByte;
						// add the current byte
						scratch[1] = thisByte;
						serialPacketIndex = 2;
						serialInputState = WaitForRestOfPacket;
					}
				} else
					if (serialInputState == WaitForRestOfPacket)
					{
						// We now process this as part of
						if (serialPacketIndex >= 5)
						{
							serialInputState = WaitForStartByte;
							continue;
						}
						scratch[serialPacketIndex++] = thisByte;
						// Ok we have five bytes for a good packet. Lets do
						// something with this puppy.
						if (serialPacketIndex == 5)
						{
							// Now need to do the cycle routine
							serialInputState = WaitForStartByte;
							// Now setup our actual angle points
							int x = convertCoordData(scratch[1], scratch[2]);
							int y = convertCoordData(scratch[3], scratch[4]);
							int status = scratch[0] & 0xff;
							// Now we need to make sure we have a good packet
							if (isBadPacket(scratch) == false)
							{
								// See if the data is serial non-point data, if
								// so send it to the
								// non-point data handling
								if (isSerialPenData((byte) ((scratch[0] >> 2) & 0x7)) == false)
								{
									// Type 7 packets update only the current pressure. Other
									// non-point types are repacked for the command and
									// serial-number handling.
									if (isSerialPressureData((byte) ((scratch[0] >> 2) & 0x7)))
										currentPressure = convertPressureData(scratch[3], scratch[4]);
									// Handle all other points
									else
										sendSerialNPData(scratch[0], x, y);
									continue;
								}
								// We have pen data... so crunch it!
								TabletPoint tPoint = new TabletPoint(x, y, status);
								// Now scale and save the data
								scaleCoordData(tPoint);
								// the data!
								processTabletSample(tPoint);
								// Try to insert this data into the points
								if (theSig != null)
									theSig.fireIfNewData();
								// Now see if we should sleep a little as we are
								// churning very quickly
								pointsSinceLastSleep++;
								// see if we should sleep b/c we have been
								// cranking along with
								// data!
								if (pointsSinceLastSleep > 10)
								{
									// we have been processing a lot, so please
									// stop for a bit!
									sleep(10);
									pointsSinceLastSleep = 0;
								}
							}
						}
					}
		}
	}

	/**
	 * processSocketInput()
	 * 
	 * This function is used to parse the pen/tablet data of the socket
	 * tablet.
	 */

	public void processSocketInput()
	{
		byte[] longPoint = new byte[8];
		java.io.DataInputStream socketInput = new java.io.DataInputStream(inputStream);
		int msgType;
		// Just kick in and go forever again and again
		while (true)
		{
			// Now see if we need to die
			if (timeToDie)
			{
				timeToDie = false;
				return;
			}
			try
			{
				// Wait for the next 8-byte record from the socket
				socketInput.readFully(longPoint);
				// See if we are in tablet mode
				msgType = (longPoint[0] | (longPoint[1] << 8) | (longPoint[2] << 16) | (longPoint[3] << 24));
				if (msgType == SigSockTabletData)
				{
					int x, y, status;
					long tempHigh, tempLow;
					// Now parse out the data in a garbage collection friendly
					// fashion
					tempHigh = longPoint[5] & 0xff;
					tempLow = (longPoint[6] >> 4) & 0x0f;
					x = (int) ((tempHigh << 4) | tempLow);
					// Now the y position
					tempHigh = longPoint[6] & 0xf;
					tempLow = longPoint[7] & 0xff;
					y = (int) ((tempHigh << 8) | (tempLow));
					int rawStatus = longPoint[4];
					// set the status to none
					status = 0;
					// Now get the pen down and pen near statuses going
					// See if we have a tablet penDown
					if ((rawStatus & USBPenDown) != 0)
					{
						status = setPenDown(0);
					}
					// See if we have pen near
					if ((rawStatus & USBPenNear) != 0)
						status = setPenNear(status);

					// Create the new tablet point
					TabletPoint tPnt = new TabletPoint(x, y, status);
					// Now send the little guy down the queue!
					scaleCoordData(tPnt);
					processTabletSample(tPnt);
					// Try to insert this data into the points
					if (theSig != null)
						theSig.fireIfNewData();
				}
			} catch (Exception e)
			{
				// A closed socket fails at once: wait before trying again
				sleep(10);
			}
		}
	}

	/**
	 * processUsbInput
	 * 
	 * This function is used to instantiate a tablet point if one is present. It
	 * simply keeps looking and really isn't too bad.
	 */

	public void processUsbInput()
	{
		// Just kick in and go forever again and again
		while (true)
		{
			// Now see if we need to die
			if (timeToDie)
			{
				timeToDie = false;
				return;
			}
			// Now start spinning around that beautiful point!
			long longPoint = (sigUsbInterface.getPointData());
			if (longPoint != 0)
			{
				int x, y, status;
				long tempHigh, tempLow;
				// Now parse out the data in a garbage collection friendly
				// fashion
				tempHigh = ((longPoint >> 8) & (0xff));
				// The packed long holds: bits 0 to 7 status, bits 8 to 15 the x high byte, bits 20
				// to 23 the x low nibble, bits 16 to 19 the y high nibble, and bits 24 to 31 the y
				// low byte. A value of 0 means no point.
				tempLow = ((longPoint >> 20) & 0x0f);
				x = (int) ((tempHigh << 4) | tempLow);
				// Now the y position
				tempHigh = (longPoint >> 16) & 0xf;
				tempLow = (longPoint >> 24) & 0xff;
				y = (int) ((tempHigh << 8) | (tempLow));
				// USB status uses bit 3 for down and bit 2 for near. These are mapped onto the
				// format-specific bits so isPenDown and isPenNear work unchanged.
				int rawStatus = (int) (longPoint & 0xff);
				// set the status to none
				status = 0;
				// Now get the pen down and pen near statuses going
				// See if we have a tablet penDown
				if ((rawStatus & USBPenDown) != 0)
					status = setPenDown(0);
				// See if we have pen near
				if ((rawStatus & USBPenNear) != 0)
					status = setPenNear(status);
				// Create the new tablet point
				TabletPoint tPnt = new TabletPoint(x, y, status);
				// Now send the little guy down the queue!
				scaleCoordData(tPnt);
				processTabletSample(tPnt);
				// Try to insert this data into the points
				if (theSig != null)
					theSig.fireIfNewData();
			}
		}
	}

	/**
	 * resetNonPointCmdBuffer()
	 * 
	 * Simply resets the non-pointer buffer
	 */

	public void resetNonPointCmdBuffer()
	{
		nonPointCmdBytes = 0;
	}

	/**
	 * resetSerialInputState()
	 * 
	 * This function is used to reset the input state back to waiting for a
	 * start byte.
	 */

	public synchronized void resetSerialInputState()
	{
		serialInputState = WaitForStartByte;
	}

	/**
	 * public void sendSerialNPData(byte statusByte, int xPos, int yPos);
	 */

	public void sendSerialNPData(byte statusByte, int xPos, int yPos)
	{
		byte[] cmdBytes = new byte[3];
		// The 12-bit x and y are repacked into three bytes, x high byte, x low nibble with y high
		// nibble, then y low byte. For example, x 0x123 and y 0x456 give 12 34 56.
		// processNonPointData reads fields in this layout.
		cmdBytes[0] = (byte) (xPos >> 4);
		cmdBytes[1] = (byte) (((xPos & 0xf) << 4) | ((yPos & 0xf00) >> 8));
		cmdBytes[2] = (byte) (yPos & 0xff);
		// Now send this to the non-pointer crunching
		processNonPointData((statusByte >> 2) & 0x7, cmdBytes);
	}

	/**
	 * public void sleep(int timeInMs);
	 */

	public void sleep(int timeInMs)
	{
		try
		{
			Thread.sleep(timeInMs);
		} catch (InterruptedException e)
		{
		}
		;
	}

	/**
	 * waitForNonPointCmdData(long timeoutInMs, int numBytes);
	 */

	public boolean waitForNonPointCmdData(long timeoutInMs, int numBytes)
	{
		// This polls every 10 ms: a 200 ms timeout gives 20 checks. A timeout below 10 ms succeeds
		// only if the bytes are already there.
		long loopCount = timeoutInMs / 10;
		// wait for the data to come in!
		while (nonPointCmdBytes < numBytes)
		{
			if (loopCount-- <= 0)
				return false;
			sleep(10);
		}
		return true;
	}

	/**
	 * public void writeCommand(byte [] cmdString);
	 */

	public void writeCommand(byte[] cmdString)
	{
		// Plain USB tablets take no commands through this method; the call returns without
		// sending.
		if (!serialTablet && !socketTablet)
		{
			if (hidTablet)
				sigUsbInterface.putCmdString(cmdString);
			return;
		}
		try
		{
			outputStream.write(cmdString);
			outputStream.flush();
		} catch (IOException e)
		{
		}
		return;
	}

	/**
	 * public int compressLCDData (int compressionFactor, byte [] rawData, int
	 * rawSize, byte [] compData, boolean doComp);
	 * 
	 * Run length compresses the data and returns the compressed length. Used
	 * both for finding the compressed size (doComp false) and for filling the
	 * buffer (doComp true).
	 */

	public int compressLCDData(int compressionFactor, byte[] rawData, int rawSize, byte[] compData, boolean doComp)
	{
		// The same walk is run twice: once with doComp false to count the output size, and once
		// with doComp true to fill a buffer of exactly that size. Both passes must make identical
		// decisions or the second pass overruns compData.
		int ptr = 0;
		int compSize = 0;
		int start = 0;
		// Set the number of compressions
		int count = 0;
		// save the start byte of incoming
		byte lastByte = rawData[0];
		boolean repeating = false;
		count = 1;
		for (int i = 1; i < rawSize; i++)
		{
			// We are in a state where we don't have more than 1 repeating
			// character of the same value in a row
			if (repeating == false)
			{
				// We switch to a new state where as we have something
				if (rawData[i] == lastByte)
				{
					// We have two in a row... we now know this is repeating!
					// So we need to dump off the previous characters!
					count--;
					// Now dump the previous to this point
					if (count >= 1)
					{
						// we have the character to output
						// Put in the general buffer to copy
						if (doComp)
						{
							compData[ptr++] = (byte) count;
							for (int j = 0; j < count; j++)
								compData[ptr++] = rawData[start + j];
						}
						compSize++; // for the count
						compSize += count; // for a character per count!
					}
					start = i - 1; // save off the start for counting
					// We don't have enough room to start a new run! Just save
					// all this data and exit with what we have left!
					if (i == (rawSize - 1))
					{
						count = 1;
						// go back and save the data
						i--;
					}
					// We have to start a new count here!
					else
						count = 2;
					repeating = true; // so it will start back up folks
				}
				// We are still in the scanning mode!
				else
				{
					// Save off the last bytes that we were just reading so we
					// count off the characters
					count++;
					lastByte = rawData[i];
					// We have to clean out the accumulated characters, or the
					// count is too big
					if ((count == 127) || (i == (rawSize - 1)))
					{
						// If the next byte repeats this one, leave this one for
						// the repeat run
						if ((i != rawSize - 1) && (lastByte == rawData[i + 1]))
							count--;
						// Now dump the previous to this point
						// Put in the general buffer to copy
						if (doComp)
						{
							compData[ptr++] = (byte) count;
							// now loop for the number of times we saw it!
							for (int j = 0; j < count; j++)
								compData[ptr++] = rawData[start + j];
						}
						compSize++;
						compSize += count;
						// set up the next number of characters
						start = i + 1;
						count = 0;
						// See if the next byte repeats the last one
						if ((i != rawSize - 1) && (lastByte == rawData[i + 1]))
						{
							// We have some data leftover, this we need to count
							// as a letter
							start = i;
							count = 1;
						}
					}
				}
			}
			// Now we are in a repeating mode! Can happen only after we have had
			// a good
			// string
			else
			{
				// The run of repeated bytes has ended
				if (rawData[i] != lastByte)
				{
					// We need to output the previous data, to keep going!
					if (doComp)
					{
						// A repeat run is written as count | 0x80 followed by the single repeated
						// byte. A literal run is a count from 1 to 127 with the high bit clear,
						// followed by that many raw bytes. For example, A A A B encodes as 0x83
						// 'A' 0x01 'B', four bytes.
						compData[ptr++] = (byte) (count | 0x80);
						compData[ptr++] = lastByte;
					}
					// Increment the size
					compSize += 2;
					// now save off the next pixels
					count = 1;
					start = i;
					// we are done with the last byte!
					lastByte = rawData[i];
					// We were repeating, but now we are only displaying this
					if (i == (rawSize - 1))
					{
						if (doComp)
						{
							compData[ptr++] = 1;
							compData[ptr++] = lastByte;
						}
						compSize += 2;
					}
					// We aren't just the repeaters, so send
					repeating = false;
				} else
				{
					// We are still tracking
					count++;
					// See if we are done with this and will overrun,
					// or we have accumulated the pixels
					if ((count == compressionFactor) || (i == (rawSize - 1)))
					{
						if (doComp)
						{
							compData[ptr++] = (byte) (count | 0x80);
							compData[ptr++] = lastByte;
						}
						// Keep accumulating!
						compSize += 2;
						start = i + 1;
						count = 0;
						repeating = false;
						// See if the next byte repeats the last one
						if ((i != rawSize - 1) && (lastByte == rawData[i + 1]))
							repeating = true;
					}
				}
			}
		}
		return compSize;
	}

	/**
	 * public byte [] compressLCDGraphics (int compressionFactor, byte []
	 * bitmapData, int bitmapSize);
	 */

	public byte[] compressLCDGraphics(int compressionFactor, byte[] bitmapData, int bitmapSize)
	{
		byte compDataBuffer[];
		compDataBuffer = new byte[1];
		// first time to kick out how large we really should shoot for!
		compBufferSize = compressLCDData(compressionFactor, bitmapData, bitmapSize, compDataBuffer, false);
		// Now reallocate the puppy so it is appropriately sized!
		compDataBuffer = new byte[compBufferSize];
		// We do it again, but this time we save off the data
		compBufferSize = compressLCDData(compressionFactor, bitmapData, bitmapSize, compDataBuffer, true);
		return compDataBuffer;
	}

	/**
	 * Convert the pressure bytes to a long pressure.
	 */
	public long convertPressureData(byte lsb, byte msb)
	{
		int press;
		// Construct the pressure value
		press = msb & 0xff;
		// 3 bits from msb and 7 from lsb give 0 to 1023. For example, msb 0x02 and lsb 0x05 give
		// 261.
		press &= 0x07;
		press <<= 7;
		press += (lsb & 0x7f);
		return press;
	}

	/**
	 * dumpBuffer(byte [] buffer, int bufferSize, String title);
	 */

	public void dumpBuffer(byte[] buffer, int bufferSize, String title)
	{
		for (int i = 0; i < bufferSize; i++)
		{
			int v;
			v = buffer[i];
			v = v & 0xff;
		}
	}

	/**
	 * boolean isSerialPressureData(byte status);
	 */

	public boolean isSerialPressureData(byte status)
	{
		switch (status)
		{
		case 0:
			return false;
		case 1:
			return false;
		case StatusSerialNoData:
			return false;
		case StatusCmdData:
			return false;
		case 4:
			return false;
		case 5:
			return false;
		case 6:
			return false;
		case 7:
			return true;
		}
		return false;
	}
	
	/**
	 * lcdCompressBoth(byte [] dataBuffer, int mode, int bitmapSize);
	 * 
	 *  Pick off the compression needed: zlib compression, run length
	 *      compression or no compression.
	 */

	byte[] lcdCompressBoth(byte[] dataBuffer, int mode, int bitmapSize)
	{
		byte[] compDataBuffer;
		// Set the compression mode.
		if (params.tabletLCDCompressMode != 0)
		{
			if (params.tabletLCDZCompressMode != 0)
			{
				// The data buffer that we use... we presume that the output
				// data buffer will be smaller than the input bitmap
				byte[] tempDataBuffer = new byte[bitmapSize];
				// A single deflate call into a bitmapSize buffer is all the output that is kept.
				java.util.zip.Deflater compressor = new java.util.zip.Deflater();
				compressor.setInput(dataBuffer);
				compressor.finish();
				compBufferSize = compressor.deflate(tempDataBuffer);
				compressor.end();
				// Prefix the compressed data with a 4 byte size header
				compDataBuffer = new byte[compBufferSize + 4];
				compBufferSize += 4;
				for (int i = 0; i < (compBufferSize - 4); i++)
					compDataBuffer[i + 4] = tempDataBuffer[i];
				// set the total size, header included
				compDataBuffer[0] = (byte) (compBufferSize & 0xff);
				compDataBuffer[1] = (byte) ((compBufferSize >> 8) & 0xff);
				compDataBuffer[2] = (byte) ((compBufferSize >> 16) & 0xff);
				compDataBuffer[3] = (byte) ((compBufferSize >> 24) & 0xff);
				return compDataBuffer;
			}
			int compressionFactor = params.tabletLCDSlowCompressionFactor;
			// Mode 2 uses the fast compression factor; every other mode uses the slow one.
			if (mode == 2)
				compressionFactor = params.tabletLCDFastCompressionFactor;
			compDataBuffer = compressLCDGraphics(compressionFactor, dataBuffer, bitmapSize);
			compBufferSize = compDataBuffer.length;
		} else
		{
			// Without compression the caller's array is sent as is, and bitmapSize becomes the
			// payload length.
			compDataBuffer = dataBuffer;
			compBufferSize = bitmapSize;
		}
		return compDataBuffer; // obvious
	}

	/**
	 * boolean lcdSendGraphic(int dest, int mode, int xPos, int yPos, int xSize,
	 * int ySize, byte [] bitmapData, int bitmapSize, int pixelDepth);
	 */

	boolean lcdSendGraphic(int dest, int mode, int xPos, int yPos, int xSize, int ySize, byte[] bitmapData, int
			bitmapSize, int pixelDepth)
	{
		byte[] compDataBuffer;
		compDataBuffer = lcdCompressBoth(bitmapData, mode, bitmapSize);
		// Now actually do the write of data using the new compressed data
		LCDWindowedCmdType cmd = new LCDWindowedCmdType(compBufferSize);
		// build the command now!
		if (params.tabletLCDCompressMode == 0)
			if (dest == LCDDestFore)
				cmd.setCmd(LCDWriteDisplayCmd);
			else
				cmd.setCmd(LCDWriteHiddenCmd);
		else
		{
			if (dest == LCDDestFore)
				cmd.setCmd((byte) (LCDWriteDisplayCmd + 1));
			else
				cmd.setCmd((byte) (LCDWriteHiddenCmd + 1));
			if (params.tabletLCDZCompressMode != 0)
				if (dest == LCDDestFore)
					cmd.setCmd(LCDWriteDisplayZCmd);
				else
					cmd.setCmd(LCDWriteHiddenZCmd);
		}
		// Now we have to set the mode!
		byte modeNibble;
		// The pixel depth (0 to 3) goes into bits 4 and 5 of the mode byte; any other value is
		// sent as depth 0. The caller's mode must leave those bits clear because they are ORed in.
		switch (pixelDepth)
		{
		case 0:
			modeNibble = 0;
			break;
		case 1:
			modeNibble = 0x10;
			break;
		case 2:
			modeNibble = 0x20;
			break;
		case 3:
			modeNibble = 0x30;
			break;
		default:
			modeNibble = 0;
			break;
		}
		cmd.setMode(mode | modeNibble);
		cmd.setXPos(xPos);
		cmd.setYPos(yPos);
		cmd.setXSize(xSize);
		cmd.setYSize(ySize);
		cmd.setData(compDataBuffer);
		// Actually send the command down
		return lcdSendCommand(cmd);
	}
}
