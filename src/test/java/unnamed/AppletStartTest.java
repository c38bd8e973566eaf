/*
 * Runs AppletStart through AppletHost, checking the applet it creates and the printed status
 * lines. Without a usable APPLET_NAME, it checks that nothing is created and nothing is printed.
 */
package unnamed;

import static org.junit.Assert.*;

import dorvario.djbinder.Captured;
import dorvario.djbinder.DynamicObject;
import host.AppletHost;
import java.applet.Applet;
import java.awt.GridLayout;
import java.awt.Label;
import org.junit.Test;

/**
 * AppletStart in a host, under a display (Xvfb where there is no screen).
 */
public class AppletStartTest
{
    @Test
    public void theRealAppletLivesWithTheWrapper() throws Exception
    {
        AppletStart wrapper = new AppletStart();
        GridLayout layout = new GridLayout( 1, 1 );
        wrapper.setLayout( layout );
        AppletHost host = new AppletHost( wrapper, new String[] { "APPLET_NAME=sample.HelloApplet", "MESSAGE=Hi" } );
        // A one-element array lets the lambda store the applet, since a captured local must be
        // effectively final.
        Applet[] real = new Applet[1];
        String out = Captured.of( () ->
        {
            host.open();
            // Component 0 of the wrapper must be the applet created from APPLET_NAME,
            // sample.HelloApplet.
            real[0] = (Applet) wrapper.getComponent( 0 );
            assertEquals( "sample.HelloApplet", real[0].getClass().getName() );
            assertTrue( real[0] instanceof DynamicObject );
            assertSame( layout, real[0].getLayout() );
            assertEquals( "Hi", real[0].getParameter( "MESSAGE" ) );
            assertEquals( "Hi", ((Label) real[0].getComponent( 0 )).getText() );
            assertEquals( host.getCodeBase(), real[0].getCodeBase() );
            assertEquals( host.getDocumentBase(), real[0].getDocumentBase() );
            assertSame( host, real[0].getAppletContext() );
            host.close();
        } );
        // These lines are HelloApplet's showStatus calls in init, start, stop and destroy order,
        // each with the "status: " prefix that AppletHost's showStatus adds.
        assertEquals( "status: init\nstatus: start\nstatus: stop\nstatus: destroy\n", out );
    }

    @Test
    public void withoutAnAppletThereIsNoApplet() throws Exception
    {
        // One page has no APPLET_NAME, and the other names sample.Missing.
        String[][] pages = { { "MESSAGE=Hi" }, { "APPLET_NAME=sample.Missing" } };
        for( int i = 0; i < pages.length; i++ )
        {
            AppletStart wrapper = new AppletStart();
            AppletHost host = new AppletHost( wrapper, pages[i] );
            // Opening and closing must print nothing, neither status lines nor any error text.
            assertEquals( "", Captured.of( () -> { host.open(); host.close(); } ) );
            assertEquals( 0, wrapper.getComponentCount() );
        }
    }
}
