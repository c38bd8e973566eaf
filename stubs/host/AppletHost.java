/*
 * Hosts one applet in a Frame, with name=value parameters, the working directory as both bases and
 * printed status; open and close call its lifecycle methods.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A plain stand-in of a browser's applet host, which JDK 17 no longer has: it does the host's part
 * for one applet and no more. Usage: host.AppletHost <applet class> [name=value ...]. Parameters
 * come from the arguments, code base and document base are the working directory, and showStatus
 * is printed.
 */
public class AppletHost implements AppletStub, AppletContext
{
    private final Applet applet_;
    private final Hashtable parameters_ = new Hashtable();
    private final Frame frame_;
    private final URL base_;
    private boolean active_ = false;

    public AppletHost( Applet applet, String[] parameters ) throws MalformedURLException
    {
        this.applet_ = applet;
        for( int i = 0; i < parameters.length; i++ )
        {
            int eq = parameters[i].indexOf( '=' );
            this.parameters_.put( parameters[i].substring( 0, eq ), parameters[i].substring( eq + 1 ) );
        }
        this.base_ = new File( System.getProperty( "user.dir" ) ).toURI().toURL();
        applet.setStub( this );
        applet.setSize( 400, 120 );
        this.frame_ = new Frame( "Applet host stand-in" );
        this.frame_.add( applet );
    }
    /**
     * init, show the frame, start.
     */
    public void open()
    {
        this.applet_.init();
        this.frame_.pack();
        this.frame_.setVisible( true );
        this.active_ = true;
        this.applet_.start();
    }
    /**
     * stop, destroy, close the frame.
     */
    public void close()
    {
        this.active_ = false;
        this.applet_.stop();
        this.applet_.destroy();
        this.frame_.dispose();
    }
    public static void main( String[] args ) throws Exception
    {
        String[] parameters = new String[args.length - 1];
        System.arraycopy( args, 1, parameters, 0, parameters.length );
        final AppletHost host = new AppletHost( (Applet) Class.forName( args[0] ).getDeclaredConstructor().newInstance(), parameters );
        host.frame_.addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                host.close();
                System.exit( 0 );
            }
        } );
        host.open();
    }

    // AppletStub
    public boolean isActive() { return this.active_; }
    public URL getDocumentBase() { return this.base_; }
    public URL getCodeBase() { return this.base_; }
    public String getParameter( String name ) { return (String) this.parameters_.get( name ); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize( int width, int height ) { this.applet_.setSize( width, height ); }

    // AppletContext: one applet, no media, no browser
    public void showStatus( String status ) { System.out.println( "status: " + status ); }
    /**
     * Returns null for every name, even this applet's own, whereas a browser's AppletContext looks
     * up the page's applets by name.
     */
    public Applet getApplet( String name ) { return null; }
    public Enumeration getApplets() { Vector v = new Vector(); v.add( this.applet_ ); return v.elements(); }
    public AudioClip getAudioClip( URL url ) { return null; }
    public Image getImage( URL url ) { return null; }
    public void showDocument( URL url ) { }
    public void showDocument( URL url, String target ) { }
    public void setStream( String key, InputStream stream ) { }
    public InputStream getStream( String key ) { return null; }
    /**
     * Returns null where AppletContext gives an iterator of stream keys; setStream here keeps
     * nothing.
     */
    public Iterator getStreamKeys() { return null; }
}
