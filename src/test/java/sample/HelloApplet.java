package sample;

import java.applet.Applet;
import java.awt.Label;

/**
 * The example applet: shows its MESSAGE parameter in a label and its life in the status line.
 */
public class HelloApplet extends Applet
{
    public void init()
    {
        add( new Label( getParameter( "MESSAGE" ) ) );
        showStatus( "init" );
    }
    public void start()
    {
        showStatus( "start" );
    }
    public void stop()
    {
        showStatus( "stop" );
    }
    public void destroy()
    {
        showStatus( "destroy" );
    }
}
