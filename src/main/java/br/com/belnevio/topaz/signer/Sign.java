/*
 * Runs the sign subcommand, which captures a signature from a Topaz pad and saves it as a PNG at
 * the path given by --url. call hands all the work to init, which creates the SigPlus bean,
 * configures and acquires the tablet, waits about ten seconds and then writes the image. Each
 * stage that can fail throws TopazSignerException with its own code: LIBRARY_ERROR, SIGNING_ERROR,
 * IMAGE_CREATE_ERROR or PARAMETER_MISSING. ExceptionHandler turns that code into the process exit
 * status.
 */
package br.com.belnevio.topaz.signer;

import com.calretec.sigplus.SigPlus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.tinylog.Logger;

import picocli.CommandLine;

@CommandLine.Command(
		name = "sign",
		aliases = "s",
		description = "Start sign process"
)
public class Sign implements Callable<Void> {

	@CommandLine.Option(names = "--url", description = "URL to generate a QRCode on the file")
	private String url = "";
	
	@Override
	public Void call() throws TopazSignerException {
		Logger.tag(null);
		
		init();
		
		return null;
	}

	/**
	 * Stays null until init instantiates it; every tablet call in init depends on that first step
	 * succeeding.
	 */
	SigPlus sigObj = null;
	Thread eventThread;
	
    private void init() throws TopazSignerException {
    	
		try {
			//create the new bean java object from class file
			ClassLoader cl = SigPlus.class.getClassLoader();
			sigObj = (SigPlus) java.beans.Beans.instantiate(cl, "com.calretec.sigplus.SigPlus");
		}
		catch (Exception ex)
		{
			Logger.error(ex.getMessage());
			throw new TopazSignerException(TopazSignerException.Code.LIBRARY_ERROR, ex);
		}

		try {
			//set up default dialog and associated events
			sigObj.clearTablet();
			sigObj.addSigPlusListener(new com.calretec.sigplus.SigPlusListener() {
				// handle event from tablet buttons
				@Override public void handleTabletTimerEvent(com.calretec.sigplus.SigPlusEvent0 evt) {}
				@Override public void handleNewTabletData(com.calretec.sigplus.SigPlusEvent0 evt) {}
				@Override public void handleKeyPadData(com.calretec.sigplus.SigPlusEvent0 evt) {}
			});

			// set tablet and com port
			sigObj.setTabletModel("SignatureGem4X5");
			sigObj.setTabletComPort("HID1");
			
			sigObj.setImageXSize(400);
			sigObj.setImageYSize(200);

			// initialize and acquire tablet
			sigObj.setTabletState(0);
			// State 0 then 1 releases and reacquires the tablet, after the 400x200 image size has
			// been set.
			sigObj.setTabletState(1); // acquire the tablet
		}
		catch (Exception ex)
		{
			Logger.error(ex.getMessage());
			throw new TopazSignerException(TopazSignerException.Code.SIGNING_ERROR, ex);
		}

		// The path is checked only after the tablet has been acquired, so an empty --url still
		// opens the tablet before failing with PARAMETER_MISSING.
		if(!url.isEmpty()) {
			
			int count = 0;
			
			// Ten one-second sleeps give the signer a fixed window; an interrupted sleep is only
			// logged and the count still advances.
			while (count < 10){
				Logger.info("Count: " + count);
				count++;
				try {
					Thread.sleep(1000);
				}
				catch (Exception ex){
					Logger.error(ex.getMessage());
				}
			}

			try {
				Logger.info(url);
				
				// The image is taken once the wait ends, whether or not anything was drawn; an
				// IOException while writing becomes IMAGE_CREATE_ERROR.
				BufferedImage bi = sigObj.sigImage();
				File outputfile = new File(url);
				outputfile.getCanonicalPath();
				ImageIO.write(bi, "png", outputfile);

				Logger.info("Assinatura concluída...");
			} catch (IOException ex) {
				Logger.error(ex.getMessage());
				throw new TopazSignerException(TopazSignerException.Code.IMAGE_CREATE_ERROR, ex);
			}

		}
		else {
			Logger.error("URL inválida.");
			throw new TopazSignerException(TopazSignerException.Code.PARAMETER_MISSING);
		}
    }
}
