/*
 * JUnit tests that drive the real Swing program end to end through its model, viewer and
 * controller, acting on the window's cells on the event thread. Modal file choosers and message
 * dialogs block the event thread. So any action that opens one is queued with later(), while the
 * test thread polls for the showing dialog, answers it, then waits on the queued task. Encoded
 * images are painted and read back with ZXing's QR reader to check both the text and the error
 * correction level. The Exit test runs the program in a child JVM through this class's own main.
 */
package privirio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import privirio.controller.PriviRioController;
import privirio.model.PriviRioModel;
import privirio.view.PriviRioViewer;

/**
 * One test a job, each on the classes joined as Main joins them. Runs with a display (Xvfb).
 */
public class PriviRioTest 
{
	/**
	 * JUnit gives each test a fresh directory, so saved and chosen images never leak between
	 * tests.
	 */
	@TempDir
	Path dir;

	private PriviRioModel model;
	private PriviRioViewer view;
	// The grid cells in add order: text, Encode, code, decoded image, Decode, decoded text.
	private JTextArea encoderText;
	private JButton encodeButton;
	private JLabel encodedImage;
	private JLabel decodedImage;
	private JButton decodeButton;
	private JTextArea decodedText;

	@BeforeEach
	void open() throws Exception
	{
		model = new PriviRioModel();
		view = new PriviRioViewer(model);
		new PriviRioController(model, view);
		view.setVisible(true);
		Container grid = view.getContentPane();
		// Both text areas sit inside scroll panes, so the area is taken from the viewport; any
		// change to the viewer's add order breaks these casts.
		encoderText = (JTextArea) ((JScrollPane) grid.getComponent(0)).getViewport().getView();
		encodeButton = (JButton) grid.getComponent(1);
		encodedImage = (JLabel) grid.getComponent(2);
		decodedImage = (JLabel) grid.getComponent(3);
		decodeButton = (JButton) grid.getComponent(4);
		decodedText = (JTextArea) ((JScrollPane) grid.getComponent(5)).getViewport().getView();
	}

	@AfterEach
	void close()
	{
		// Disposes every frame, including any that Main.main opened, so windows from one test
		// don't linger into the next.
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	@Test
	void startOpensTheWindowWithMenusAndLevelL() throws Exception
	{
		Main.main(new String[0]);
		// Main.main opens a second frame besides the one built in open(), so the test's own view
		// is filtered out to find it.
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> f != view && f.isShowing()).findFirst().orElseThrow();
		assertEquals("QR Encoder/Decoder", frame.getTitle());
		JMenuBar menus = frame.getJMenuBar();
		assertEquals("File", menus.getMenu(0).getText());
		assertEquals("Exit", menus.getMenu(0).getItem(0).getText());
		assertEquals("Error Correction Level", menus.getMenu(1).getText());
		// The first level item being selected at start means L is the default level.
		assertTrue(menus.getMenu(1).getItem(0).isSelected());
		assertEquals("L", menus.getMenu(1).getItem(0).getText());
		assertNotNull(encodeButton.getIcon());
		assertNotNull(decodeButton.getIcon());
	}

	@Test
	void typingShowsTheCodeAndErrorsClearIt() throws Exception
	{
		type("hello");
		assertEquals("hello", read(encodedImage.getIcon()).getText());

		// An empty text must leave no image at all rather than a code of nothing.
		type("");
		assertNull(encodedImage.getIcon());

		type("hello");
		// 3000 characters is more than a QR code can hold, and the error dialog is modal, so the
		// typing is queued and the dialog answered before waiting on it.
		FutureTask<Void> tooLong = later(typing("x".repeat(3000)));
		assertTrue(answerMessage().contains("max character limit reached"));
		tooLong.get(10, TimeUnit.SECONDS);
		assertNull(encodedImage.getIcon());
	}

	@Test
	void levelMenuEncodesAgainAtThatLevel() throws Exception
	{
		type("level");
		// Item 3 of the level menu is H; choosing it must encode the existing text again without
		// new typing.
		onEdt(() -> view.getJMenuBar().getMenu(1).getItem(3).doClick());
		assertEquals(ErrorCorrectionLevel.H, model.getECLevel());
		Result code = read(encodedImage.getIcon());
		assertEquals("level", code.getText());
		assertEquals("H", code.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
	}

	@Test
	void encodeButtonSavesTheCodeAsBmp() throws Exception
	{
		// Item 2 is Q, chosen before typing so the saved file must carry level Q.
		onEdt(() -> view.getJMenuBar().getMenu(1).getItem(2).doClick());
		type("saved text");
		// A name given without an extension is expected to be saved with ".bmp" added; the next
		// step checks that a name already ending in ".bmp" gets no second one.
		click(encodeButton, dir.resolve("code").toFile());
		Result code = read(new ImageIcon(ImageIO.read(dir.resolve("code.bmp").toFile())));
		assertEquals("saved text", code.getText());
		assertEquals("Q", code.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));

		click(encodeButton, dir.resolve("named.bmp").toFile());
		assertTrue(dir.resolve("named.bmp").toFile().exists());
		assertFalse(dir.resolve("named.bmp.bmp").toFile().exists());

		onEdt(() -> encoderText.setText(""));
		// With no text, saving must write nothing and leave the image empty.
		click(encodeButton, dir.resolve("empty").toFile());
		assertFalse(dir.resolve("empty.bmp").toFile().exists());
		assertNull(encodedImage.getIcon());
	}

	@Test
	void decodeButtonShowsTheImageAndItsText() throws Exception
	{
		File qr = dir.resolve("qr.bmp").toFile();
		// Writes the code straight through the model, so only the decode path is tested here.
		model.Encode("decode me", qr);
		click(decodeButton, qr);
		assertNotNull(decodedImage.getIcon());
		assertEquals("decode me", decodedText.getText());

		File blank = dir.resolve("blank.png").toFile();
		// An all-black 100×100 image holds no code, which must raise the message and leave the
		// decoded text empty.
		ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", blank);
		FutureTask<Void> decode = later(decodeButton::doClick);
		choose(blank);
		assertTrue(answerMessage().startsWith("Barcode Could not be found"));
		decode.get(10, TimeUnit.SECONDS);
		assertEquals("", decodedText.getText());
	}

	@Test
	void resizeScalesImagesToOneGridCell() throws Exception
	{
		type("resize");
		onEdt(() -> view.setDecodeIcon(new ImageIcon(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB))));
		onEdt(() -> view.setSize(600, 400));
		// Resizing is handled later on the event thread, so this polls up to 50 × 100 ms = 5 s for
		// the new size.
		for (int i = 0; i < 50 && encodedImage.getIcon().getIconWidth() != 200; i++)
			Thread.sleep(100);
		for (JLabel label : new JLabel[] {encodedImage, decodedImage})
		{
			assertEquals(200, label.getIcon().getIconWidth());
			assertEquals(200, label.getIcon().getIconHeight());
		}
	}

	@Test
	void exitEndsTheProgramWithStatusZero() throws Exception
	{
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Runs in a separate JVM with the same class path, so ending the program cannot end the
		// test runner.
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName())
				.redirectErrorStream(true).redirectOutput(dir.resolve("child.log").toFile()).start();
		// waitFor returns false if the child outlives 60 s, which fails with "still running".
		assertTrue(child.waitFor(60, TimeUnit.SECONDS), "still running");
		assertEquals(0, child.exitValue());
	}

	/** The child JVM of the Exit test: starts the program and picks File > Exit. */
	public static void main(String[] args) throws Exception
	{
		Main.main(args);
		// In the child JVM the only frame is the one Main opened, so index 0 is that window.
		SwingUtilities.invokeAndWait(() -> ((JFrame) Frame.getFrames()[0]).getJMenuBar().getMenu(0).getItem(0).doClick());
	}

	/** Puts text in the input area and releases a key there, as typing does. */
	private void type(String text) throws Exception
	{
		onEdt(typing(text));
	}

	private Runnable typing(String text)
	{
		return () -> {
			encoderText.setText(text);
			// The controller reacts to a key release, so setting the text alone would not encode;
			// the key code and char are only there to build a valid event.
			encoderText.dispatchEvent(new KeyEvent(encoderText, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		};
	}

	/** Clicks a button that opens a file chooser, chooses the file and waits for the click to end. */
	private void click(JButton button, File file) throws Exception
	{
		// doClick blocks on the event thread while the chooser is open, so it is queued instead of
		// run with invokeAndWait.
		FutureTask<Void> click = later(button::doClick);
		choose(file);
		click.get(10, TimeUnit.SECONDS);
	}

	private static void choose(File file) throws Exception
	{
		JFileChooser chooser = showing(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private static String answerMessage() throws Exception
	{
		JOptionPane pane = showing(JOptionPane.class);
		// Setting the value closes the pane's dialog, which lets the blocked action go on; the
		// message is read afterwards.
		onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
		return pane.getMessage().toString();
	}

	private static <T extends Component> T showing(Class<T> type) throws Exception
	{
		// Polls up to 100 × 100 ms = 10 s for a showing JDialog that holds the wanted component;
		// fail throws, so the return after it never completes.
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				T found = window instanceof JDialog && window.isShowing() ? find(window, type) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(100);
		}
		return fail("no dialog with a " + type.getSimpleName());
	}

	/**
	 * Depth-first search that returns the first component of the type, or null if none is inside.
	 */
	private static <T extends Component> T find(Container container, Class<T> type)
	{
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static FutureTask<Void> later(Runnable action)
	{
		// Wrapping in a FutureTask lets the caller wait with a timeout, and get rethrows any
		// exception the action threw.
		FutureTask<Void> task = new FutureTask<>(action, null);
		SwingUtilities.invokeLater(task);
		return task;
	}

	private static void onEdt(Runnable action) throws Exception
	{
		SwingUtilities.invokeAndWait(action);
	}

	private static Result read(Icon icon) throws Exception
	{
		// Paints the icon onto an RGB image of the same size and decodes it; QRCodeReader throws
		// if no code is found.
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))));
	}
}
