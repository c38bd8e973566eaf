package unnamed;

import dorvario.djbinder.AppletLoader;
import dorvario.djbinder.DynamicAppletStub;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.LayoutManager;
import java.io.PrintStream;
import java.net.URL;

/**
 * Forwards applet calls to a real applet whose class is named by the APPLET_NAME parameter.
 * Methods ending in an underscore call this wrapper's own Applet behavior instead.
 */
public class AppletStart extends Applet
{
	private Applet letter_=null;
	private LayoutManager layoutManager_;

	/**
	 * One loader per class, shared by all instances of this wrapper.
	 */
	private static AppletLoader loader_=
		AppletLoader.create(AppletStart.class);
		
	private static PrintStream trace_=null;

	public void appletResize_(int width, int height) {
		//@ shadowSuper("resize")
		super.resize(width, height);
	}
	/**
	 * Resolves a class by name, rethrowing a missing class
	 * as NoClassDefFoundError.
	 */
	static Class classLiteral(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an error, keeping its message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	public void destroy() {
		// Forwarding methods require init() to have created letter_ first; without a real
		// applet the life cycle does nothing.
		if (letter_ != null)
			letter_.destroy();
	}
	public AppletContext getAppletContext_() {
		//@ shadowSuper("getAppletContext")
		return super.getAppletContext();
	}
	public String getAppletInfo() {
		return letter_.getAppletInfo();
	}
	public AudioClip getAudioClip(URL url) {
		return letter_.getAudioClip(url);
	}
	public AudioClip getAudioClip(URL url, String s) {
		return letter_.getAudioClip(url,s);
	}
	public URL getCodeBase_() {
		//@ shadowSuper("getCodeBase")
		return super.getCodeBase();
	}
	public URL getDocumentBase_() {
		//@ shadowSuper("getDocumentBase")
		return super.getDocumentBase();
	}
	public Image getImage(URL url) {
		return letter_.getImage(url);
	}
	public Image getImage(URL url, String s) {
		return letter_.getImage(url,s);
	}
	/**
	 * Every failure returns null without setting letter_, so a later call tries again.
	 */
	private Applet getLetter() {
		// Bootstrap... 
		/* Loads the real Applet... */
		if (letter_ == null) {
			/* Get APPLET_NAME */
			String sLetter;
			try {
				// The parameter comes from this wrapper's own stub; a NullPointerException is
				// treated as having no stub.
				sLetter = super.getParameter("APPLET_NAME");
				if (sLetter == null) {
					// no real applet name given
					return null;
				}
			}
			catch(NullPointerException e) {
				// getParameter may fail when no stub is available
				return null;
			}
			
			try {
				Class realClass = loader_.loadClass(sLetter);
		
				try { 
					letter_ = (Applet)realClass.newInstance();
					//@ set bounds
					letter_.setBounds(getBounds());
					//@ shadowSuper("add")
					super.add(letter_);
					// Applies a layout recorded by setLayout() before the real applet existed.
					if (layoutManager_ != null) {
						// if setLayout() was called, before we instanciate letter
						letter_.setLayout(layoutManager_);
					}
					// The stub wraps this wrapper, so the real applet's context and parameter
					// queries go through it.
					letter_.setStub(new DynamicAppletStub(this));
				}
				catch(InstantiationException e) {
					return null;
				}
				catch(IllegalAccessException e) {
					return null;
				}
			}
			catch(ClassNotFoundException e) {
				return null;
			}
		}
		return letter_;
	}
	public String[][] getParameterInfo() {
		return letter_.getParameterInfo();
	}
	public String getParameter_(String s) {
		//@ shadowSuper("getParameter")
		return super.getParameter(s);
	}
	
	public void init() {
		if (getLetter() != null)
			letter_.init();
	}
	public boolean isActive_() {
		//@ shadowSuper("isActive")
		return super.isActive();
	}
	public void play(URL url) {
		letter_.play(url);
	}
	public void play(URL url, String s) {
		letter_.play(url, s);
	}
	public void setLayout(LayoutManager layoutManager) {
		/*@
		The real applet may not exist yet when this is called;
		the layout is then kept and applied once it is instanciated.
		*/
		if (letter_ != null)
			letter_.setLayout(layoutManager);
		else {
			// postponed after Letter instanciation
			layoutManager_ = layoutManager;
		}
		
	}
	public void showStatus(String s) {
		letter_.showStatus(s);
	}
	public void start() {
		if (letter_ != null)
			letter_.start();
	}
	public void stop() {
		if (letter_ != null)
			letter_.stop();
	}
	public String toString() {
		return (letter_ != null) ? letter_.toString() : super.toString();
	}
}
