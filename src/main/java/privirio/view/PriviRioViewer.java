/*
 * Lays out the main window as a 2 by 3 grid: the text to encode, the Encode button and the encoded
 * preview on the top row, the loaded image, the Decode button and the decoded text below. It
 * offers registration methods so an outside listener can react to its buttons, menu items, typing
 * and resizing, plus setters and getters for the text, the images and the chosen error-correction
 * level. Each image is kept unscaled in a field and rescaled from that copy to one grid cell
 * whenever it is set or the frame is resized.
 */
package privirio.view;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import privirio.model.PriviRioModel;

public class PriviRioViewer extends JFrame 
{
	private static final long serialVersionUID = 1L;
	private PriviRioModel model;
	private JTextArea encoderTextArea;
	private JScrollPane encoderTextScrollPane;
	private JButton encodeButton;
	private JLabel encodedImageLabel;
	private JLabel decodedImageLabel;
	private JButton decodeButton;
	private JTextArea decodedTextArea;
	private JScrollPane decodedTextScrollPane;
	
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenu errorCorrectionMenu;
	private JMenuItem exitAction;	
	private JRadioButtonMenuItem ecLevelL;
	private JRadioButtonMenuItem ecLevelM;
	private JRadioButtonMenuItem ecLevelQ;
	private JRadioButtonMenuItem ecLevelH;
	private ButtonGroup bg;
	
	/**
	 * Unscaled icons last passed to the setters; scaling starts from these, so repeated resizing
	 * does not rescale an already scaled image and add blur each time.
	 */
	private 	Icon originalDecode;
	private 	Icon originalEncode;
	
	public PriviRioViewer(PriviRioModel model)
	{
		this.model = model;
		this.setTitle("QR Encoder/Decoder");
		this.setSize(500,300);
		// GridLayout fills cells in row order, so the order of the six add calls at the end
		// decides each component's position.
		this.setLayout(new GridLayout(2,3));
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);
		fileMenu = new JMenu("File");
		errorCorrectionMenu = new JMenu("Error Correction Level");
		menuBar.add(fileMenu);
		menuBar.add(errorCorrectionMenu);
		exitAction = new JMenuItem("Exit");
		fileMenu.add(exitAction);
		
		ecLevelL = new JRadioButtonMenuItem("L");
		ecLevelM = new JRadioButtonMenuItem("M");
		ecLevelQ = new JRadioButtonMenuItem("Q");
		ecLevelH = new JRadioButtonMenuItem("H");
		bg = new ButtonGroup();
		bg.add(ecLevelL);
		bg.add(ecLevelM);
		bg.add(ecLevelQ);
		bg.add(ecLevelH);
		errorCorrectionMenu.add(ecLevelL);
		errorCorrectionMenu.add(ecLevelM);
		errorCorrectionMenu.add(ecLevelQ);
		errorCorrectionMenu.add(ecLevelH);
		// Makes L the initial choice, matching the model's starting level; the button group keeps
		// at most one item selected.
		ecLevelL.setSelected(true);
		
		encoderTextArea = new JTextArea();
		encoderTextScrollPane = new JScrollPane(encoderTextArea);

		// If the image resource is missing, createImageIcon returns null and the button shows only
		// its label.
		encodeButton = new JButton("Encode",createImageIcon("images/Encode.png"));
					
		encodedImageLabel = new JLabel();
		decodedImageLabel = new JLabel();
		
		decodeButton = new JButton("Decode",createImageIcon("images/Decode.png"));
		decodedTextArea = new JTextArea();
		decodedTextArea.setEditable(false);
		decodedTextScrollPane = new JScrollPane(decodedTextArea);
		
		add(encoderTextScrollPane);
		add(encodeButton);
		add(encodedImageLabel);
		add(decodedImageLabel);
		add(decodeButton);
		add(decodedTextScrollPane);
		
	}
	
	   /** Returns an ImageIcon, or null if the path was invalid. */
    protected static ImageIcon createImageIcon(String path) {
        // A relative path is resolved against this class's package, so "images/Encode.png" is
        // looked up as privirio/view/images/Encode.png on the classpath.
        URL imgURL = PriviRioViewer.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }
	
	public void addEncodeButtonListener(ActionListener listener)
	{
		encodeButton.addActionListener(listener);
	}
	
	public void addDecodeButtonListener(ActionListener listener)
	{
		decodeButton.addActionListener(listener);
	}
	
	public void addResizeListener(ComponentListener listener)
	{
		addComponentListener(listener);
	}
	
	/**
	 * Stores the icon as the unscaled original before showing it, since resizeIcons reads that
	 * field; a null icon clears the label and is skipped by the rescale.
	 */
	public void setEncodeIcon(Icon icon)
	{
		originalEncode = icon;
		encodedImageLabel.setIcon(icon);
		resizeIcons();
	}
	
	/**
	 * Scales each shown image to one grid cell, a third of the frame's width by half its height,
	 * without keeping the aspect ratio; a 500 by 300 frame gives 166 by 150 pixels. A label with
	 * no icon is left alone.
	 */
	public void resizeIcons()
	{
		if(decodedImageLabel.getIcon() != null)
		{
			int neededWidth = getWidth()/3;
			int neededHeight = getHeight()/2;
			// The cast relies on the stored icon being an ImageIcon, which is what the controller
			// and model pass in.
			Image img = ((ImageIcon) originalDecode).getImage(); 
			ImageIcon icon = new ImageIcon(img.getScaledInstance(neededWidth, neededHeight,Image.SCALE_AREA_AVERAGING));
			decodedImageLabel.setIcon(icon);
		}
		
		if(encodedImageLabel.getIcon() != null)
		{
			int neededWidth = getWidth()/3;
			int neededHeight = getHeight()/2;
			Image img = ((ImageIcon) originalEncode).getImage(); 
			ImageIcon icon = new ImageIcon(img.getScaledInstance(neededWidth, neededHeight,Image.SCALE_AREA_AVERAGING));
			encodedImageLabel.setIcon(icon);
		}
	}
	public void setDecodeIcon(Icon icon)
	{
		originalDecode = icon;
		decodedImageLabel.setIcon(icon);
		resizeIcons();
	}
	
	public void setDecodedText(String text)
	{
		decodedTextArea.setText(text);
	}
	
	public String getEncodeText()
	{
		return encoderTextArea.getText();
	}
	
	public void addNewEncodeTextListener(KeyListener listener)
	{
		encoderTextArea.addKeyListener(listener);
		
	}
	
	public void addExitActionListener(ActionListener listener)
	{
		exitAction.addActionListener(listener);
	}
	
	/**
	 * One listener serves all four items, so it learns the new level through getECLevel rather
	 * than from the event.
	 */
	public void addECLevelChangedListener(ActionListener listener)
	{
		ecLevelL.addActionListener(listener);
		ecLevelM.addActionListener(listener);
		ecLevelQ.addActionListener(listener);
		ecLevelH.addActionListener(listener);
	}
	
	/**
	 * Checks the items in the order L, M, Q, H; null is returned only when none is selected.
	 */
	public ErrorCorrectionLevel getECLevel()
	{
		if(ecLevelL.isSelected())
			return ErrorCorrectionLevel.L;
		else if(ecLevelM.isSelected())
			return ErrorCorrectionLevel.M;
		else if(ecLevelQ.isSelected())
			return ErrorCorrectionLevel.Q;
		else if(ecLevelH.isSelected())
			return ErrorCorrectionLevel.H;
		
		return null;
	}
}
