/*
 * Wraps the ZXing QR writer and reader behind two operations: turning a string into a
 * black-and-white image, optionally saved as BMP, and reading the text back out of an image. The
 * error-correction level is the only state; Encode reads it at call time, so a level set
 * afterwards affects only later encodings. Failures are reported to the user in a dialog and
 * signalled to the caller by a null return.
 */
package privirio.model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class PriviRioModel 
{
	
	/**
	 * Starts at L, matching the menu item the view selects at startup.
	 */
	private ErrorCorrectionLevel ecLevel;
	
	public PriviRioModel()
	{
		ecLevel = ErrorCorrectionLevel.L;
	}
	

	public ErrorCorrectionLevel getECLevel()
	{
		return ecLevel;
	}
	
	public void setECLevel(ErrorCorrectionLevel ecLevel)
	{
		this.ecLevel = ecLevel;
	}
	
	public Icon Encode(String s)
	{
		return Encode(s,null);
	}
	
	
	/**
	 * Returns null for an empty string without calling the writer or touching f.
	 */
	public Icon Encode(String s, File f)
	{
		
		if(s.isEmpty())
			return null;
		
		try
		{

			//generate bitmatrix from string
			QRCodeWriter writer = new QRCodeWriter();
			Hashtable<EncodeHintType,Object> hints = new Hashtable<EncodeHintType,Object>();
			hints.put(EncodeHintType.ERROR_CORRECTION, this.ecLevel);
			// Asks for 350 by 350 pixels, but the result's size may differ, so width and height
			// are read back from the matrix rather than assumed.
			BitMatrix bm = writer.encode(s,BarcodeFormat.QR_CODE,350,350,hints);
			int width = bm.getWidth();
			int height = bm.getHeight();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			
			//put data into BufferedImage
			for(int x=0;x<width;x++)
			{
				for(int y=0;y<height;y++)
				{
					// Set modules become black (0) and unset ones white (0xFFFFFF), giving an RGB
					// image that the BMP writer can store.
					image.setRGB(x, y, (bm.get(x,y) ? 0 : 0xFFFFFF));
				}
			}
			//write image to file
			if(f != null)
				ImageIO.write(image, "bmp", f);
			return new ImageIcon(image);
		}
		catch(IOException e)
		{
			
			JOptionPane.showMessageDialog(null, "There was an error writing the file to disk");
		}
		catch(WriterException e)
		{
			JOptionPane.showMessageDialog(null, "There was an error encoding the string (max character limit reached)");
		}
		
		// Reached only after a dialog has reported a write or encoding failure.
		return null;
	}
	
	/**
	 * Converts the image to luminance, binarizes it with a locally adaptive threshold and searches
	 * for one QR code; returns its text, or null after a dialog naming the kind of failure.
	 */
	public String Decode(BufferedImage image)
	{
		try
		{
			LuminanceSource source = new BufferedImageLuminanceSource(image);
			BinaryBitmap bitmap = new BinaryBitmap(new  HybridBinarizer(source));
			 QRCodeReader reader = new QRCodeReader();
		     return reader.decode(bitmap).getText();
		}
		catch(NotFoundException e)
		{
			JOptionPane.showMessageDialog(null, "Barcode Could not be found in image, or the image needs to be resized and/or have a quiet zone added");
			
		}
		catch(ChecksumException e)
		{
	    	JOptionPane.showMessageDialog(null, "There was a checksum failure");
		}
		catch(FormatException e)
		{
			JOptionPane.showMessageDialog(null, "There was an something not following specifications");
		}
		
		return null;
	}
	
	
	
}
