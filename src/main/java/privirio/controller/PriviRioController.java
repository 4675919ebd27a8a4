/*
 * Turns user actions in the frame into model calls and pushes the results back to the frame.
 * Typing in the text area or picking an error-correction level copies the chosen level into the
 * model and re-encodes the text as a preview. The Encode button encodes the text into a BMP file
 * chosen in a save dialog. The Decode button loads an image file, shows it and shows the text the
 * model reads from it. Resizing the frame rescales both shown images, and the File menu's Exit
 * item ends the process.
 */
package privirio.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import privirio.model.PriviRioModel;
import privirio.view.PriviRioViewer;

public class PriviRioController {

	
	private PriviRioModel model;
	private PriviRioViewer view;
	
	/**
	 * The listeners are inner classes that reach model and view through these fields; the view's
	 * components hold them, and with them this controller, so it stays reachable though Main keeps
	 * no reference.
	 */
	public PriviRioController(PriviRioModel model, PriviRioViewer view)
	{
		this.model = model;
		this.view = view;
		this.view.addEncodeButtonListener(new EncodeButtonListener());
		this.view.addDecodeButtonListener(new DecodeButtonListener());
		this.view.addResizeListener(new ResizeListener());
		this.view.addNewEncodeTextListener(new NewEncodeTextListener());
		this.view.addExitActionListener(new ExitActionListener());
		this.view.addECLevelChangedListener(new ECLevelChangedListener());
		
	}
	
	class ExitActionListener implements ActionListener
	{

		@Override
		public void actionPerformed(ActionEvent event) {
			
			System.exit(0);
		}
		
	}
	
	/**
	 * Fired by any of the four level menu items; re-encodes the current text at the new level so
	 * the preview matches, and clears the preview when the text is empty because a null icon is
	 * passed on.
	 */
	class ECLevelChangedListener implements ActionListener
	{

		@Override
		public void actionPerformed(ActionEvent event) {
			
			model.setECLevel(view.getECLevel());
			String textToEncode = view.getEncodeText();
			Icon image = null;
			if(!textToEncode.isEmpty())
				image= model.Encode(textToEncode);
			
			
			view.setEncodeIcon(image);
			
				
		}
		
	}
	
	/**
	 * Refreshes the encoded preview after each key release, but only when the text actually
	 * changed.
	 */
	class NewEncodeTextListener implements KeyListener
	{

		/**
		 * Last text encoded; it starts empty, so the first key that adds text triggers an encode,
		 * while keys such as arrows or Shift that leave the text unchanged do nothing.
		 */
		String previousText = "";
		
		@Override
		public void keyTyped(KeyEvent key) {
			
		}

		@Override
		public void keyPressed(KeyEvent event) {
			
		}

		@Override
		public void keyReleased(KeyEvent key) {
			
			model.setECLevel(view.getECLevel());
			String textToEncode = view.getEncodeText();

			if(!previousText.equals(textToEncode))
			{
				Icon image = null;
				if(!textToEncode.isEmpty())
					image= model.Encode(textToEncode);
				view.setEncodeIcon(image);
				previousText = textToEncode;
			}
			
		}
		
	}
	
	class ResizeListener implements ComponentListener
	{

		@Override
		public void componentHidden(ComponentEvent event) {
			
		}

		@Override
		public void componentMoved(ComponentEvent event) {
			
		}

		/**
		 * Only resizing matters here; the previews are rescaled from the frame's new size.
		 */
		@Override
		public void componentResized(ComponentEvent event) {
			
			view.resizeIcons();
			
		}

		@Override
		public void componentShown(ComponentEvent event) {
			
		}
		
	}
	
	class EncodeButtonListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent event) {
			
			JFileChooser chooser = new JFileChooser();
			File f = new File(new File(".").getAbsolutePath());
			chooser.setCurrentDirectory(f);
			
			// Cancel or closing the dialog returns something other than APPROVE_OPTION, so nothing
			// is written.
			int val = chooser.showSaveDialog(view);
			if(val == JFileChooser.APPROVE_OPTION)
			{
				// A name such as "code" becomes "code.bmp", while "Code.BMP" is kept because the
				// check ignores case.
				File outputFile = chooser.getSelectedFile();
				// The extension is appended unless the chosen name already ends with it.
				if(!outputFile.getName().toLowerCase().endsWith(".bmp"))
					outputFile = new File(outputFile.getAbsoluteFile() + ".bmp");
				String textToEncode = view.getEncodeText();
				// Encode writes the file and returns the same image as an icon; with empty text it
				// returns null and writes nothing, which clears the preview.
				Icon image = model.Encode(textToEncode, outputFile);	
				model.setECLevel(view.getECLevel());
				view.setEncodeIcon(image);
			}
					
			
		}
		
	}

	class DecodeButtonListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent event) {
			
			JFileChooser chooser = new JFileChooser();
			File f = new File(new File(".").getAbsolutePath());
			chooser.setCurrentDirectory(f);
			
			int val = chooser.showOpenDialog(chooser);
			if(val == JFileChooser.APPROVE_OPTION)
			{
				File inputFile = chooser.getSelectedFile();
				BufferedImage image = null;
				try
				{
					image = ImageIO.read(inputFile);
				}
				catch(IOException e)
				{
					JOptionPane.showMessageDialog(view,"File read error");
				}
				// ImageIO.read returns null for a file no installed reader understands, and image
				// stays null after a read error, so in both cases display and decoding are
				// skipped.
				if(image != null)
				{
					Icon imageIcon = new ImageIcon(image);
					view.setDecodeIcon(imageIcon);
					// Decode shows its own message and returns null when no QR code is read; that
					// null is passed on to the text area.
					String decodedText = model.Decode(image);
					view.setDecodedText(decodedText);
				}
			}

			
		}
		
	}
	
	
	
	
}
