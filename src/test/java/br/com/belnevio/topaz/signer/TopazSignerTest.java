/*
 * Checks the signer's exit codes and the PNG it writes. A recording file passed as sigusb.device
 * acts as the pad. assertStrokes probes pixels on and off the two recorded strokes, and
 * FinalizarDriver clicks the window's Finalizar button once both strokes have arrived.
 */
package br.com.belnevio.topaz.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calretec.sigplus.SigPlus;
import com.calretec.sigplus.util.Recording;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program ends its JVM, so each job runs in a child JVM on the test classpath.
 */
class TopazSignerTest {

	@TempDir
	Path dir;

	@Test
	void noArgumentsPrintsUsage() throws Exception {
		Run run = run(null, TopazSigner.class);
		assertEquals(0, run.exitCode, run.output);
		assertTrue(run.output.contains("Usage: topaz-signer"), run.output);
		assertTrue(run.output.contains("help") && run.output.contains("sign"), run.output);
	}

	@Test
	void signWritesTheStrokesOfThePad() throws Exception {
		Path png = dir.resolve("out.png");
		Run run = run(recording(), TopazSigner.class, "sign", "--url", png.toString());
		assertEquals(0, run.exitCode, run.output);
		// With no size given, the image is 400 by 200, a tenth of the raw range.
		assertStrokes(ImageIO.read(png.toFile()), 400, 200);
	}

	@Test
	void signFailuresExitWithTheirCodes() throws Exception {
		// An empty url exits with PARAMETER_MISSING (13); a file in a folder that does not exist
		// exits with IMAGE_CREATE_ERROR (12).
		assertEquals(TopazSignerException.Code.PARAMETER_MISSING.getValue(),
				run(recording(), TopazSigner.class, "sign", "--url", "").exitCode);
		assertEquals(TopazSignerException.Code.IMAGE_CREATE_ERROR.getValue(),
				run(recording(), TopazSigner.class, "sign", "--url", dir.resolve("none/out.png").toString()).exitCode);
	}

	@Test
	void signViewFinalizarWritesTheStrokesOfThePad() throws Exception {
		Path png = dir.resolve("view.png");
		Run run = run(recording(), FinalizarDriver.class, "sv", "x", png.toString());
		assertEquals(0, run.exitCode, run.output);
		// The sv job writes an 800 by 400 image, so assertStrokes doubles its probe points.
		assertStrokes(ImageIO.read(png.toFile()), 800, 400);
	}

	/**
	 * Two strokes in raw coordinates: across at y 500 from x 400 to 3600, and down at x 3000 from y
	 * 1000 to 1800.
	 */
	private String recording() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(Recording.stroke(400, 500, 3600, 500));
		out.writeBytes(Recording.stroke(3000, 1000, 3000, 1800));
		return Files.write(dir.resolve("pad.rec"), out.toByteArray()).toString();
	}

	/**
	 * The raw range 4000 by 2000 is drawn onto the image, so both strokes lie at a tenth of their raw
	 * coordinates in a 400 by 200 image.
	 */
	private static void assertStrokes(BufferedImage image, int width, int height) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		// f is 1 for a width of 400 and 2 for 800. The across stroke at raw y 500 lies at image y
		// 50, x 40 to 360, so 200,50 is on it. The down stroke at raw x 3000 lies at x 300, y 100
		// to 180, so 300,140 is on it.
		int f = width / 400;
		// Masking off the alpha byte leaves 0 for black and 0xffffff for white.
		assertEquals(0, image.getRGB(200 * f, 50 * f) & 0xffffff, "across stroke");
		assertEquals(0, image.getRGB(300 * f, 140 * f) & 0xffffff, "down stroke");
		// 200,150 lies below the across stroke and 100,140 left of the down stroke, so both must
		// stay white.
		assertEquals(0xffffff, image.getRGB(200 * f, 150 * f) & 0xffffff, "background");
		assertEquals(0xffffff, image.getRGB(100 * f, 140 * f) & 0xffffff, "background");
	}

	private static class Run {
		int exitCode;
		String output;
	}

	private Run run(String device, Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		if (device != null)
			command.add("-Dsigusb.device=" + device);
		command.add(main.getName());
		command.addAll(List.of(args));
		File log = dir.resolve("child.log").toFile();
		// Standard error is merged into the log, so output holds both streams; each call
		// overwrites child.log.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// A child still running after 60 seconds is killed, so exitValue below always has a value.
		if (!process.waitFor(60, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
		Run run = new Run();
		run.exitCode = process.exitValue();
		run.output = Files.readString(log.toPath());
		return run;
	}

	/**
	 * Starts the program, then presses Finalizar once the pad area holds both strokes.
	 */
	public static class FinalizarDriver {
		public static void main(String[] args) throws Exception {
			// The polling below starts only after main returns.
			TopazSigner.main(args);
			// Up to 100 passes 100 ms apart, about 10 seconds; each pass searches every frame's
			// components for the pad and for the button whose tooltip is Finalizar.
			for (int i = 0; i < 100; i++) {
				Thread.sleep(100);
				SigPlus pad = null;
				JButton finalizar = null;
				for (Frame frame : Frame.getFrames()) {
					for (Component c : components(frame)) {
						if (c instanceof SigPlus)
							pad = (SigPlus) c;
						if (c instanceof JButton && "Finalizar".equals(((JButton) c).getToolTipText()))
							finalizar = (JButton) c;
					}
				}
				if (pad != null && finalizar != null && pad.getNumberOfStrokes() == 2) {
					// Let the rest of the second stroke come in
					Thread.sleep(500);
					// The click runs on the event thread, and the 10-second wait gives the program
					// time to write the image and exit.
					SwingUtilities.invokeLater(finalizar::doClick);
					Thread.sleep(10000);
				}
			}
			// Reached only if the program never exited; 99 fails the test's exit-code check.
			System.exit(99);
		}

		/**
		 * Depth-first, listing each container before its children.
		 */
		private static List<Component> components(Container container) {
			List<Component> all = new ArrayList<>();
			for (Component c : container.getComponents()) {
				all.add(c);
				if (c instanceof Container)
					all.addAll(components((Container) c));
			}
			return all;
		}
	}
}
