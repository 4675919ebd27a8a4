/*
 * Creates the model, a frame built on it and a controller that wires frame events to the model,
 * then shows the frame.
 */
package privirio;

import privirio.controller.PriviRioController;
import privirio.model.PriviRioModel;
import privirio.view.PriviRioViewer;

public class Main 
{

	public static void main(String[] args) 
	{
	 
		PriviRioModel model = new PriviRioModel();
		PriviRioViewer view = new PriviRioViewer(model);
		new PriviRioController(model, view);
		view.setVisible(true);
		
	}

}
