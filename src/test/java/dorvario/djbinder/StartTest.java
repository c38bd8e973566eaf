/*
 * Start.main and Version.main are run as from a command line, and what they print is compared
 * through Captured.
 */
package dorvario.djbinder;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start and Version, as a user starts them.
 */
public class StartTest
{
    @Test
    public void startLoadsTheApplicationThroughTheBinder() throws Exception
    {
        // Two names give two casts, no arguments print nothing, and a missing class prints only
        // the exception's simple name.
        String out = Captured.start( "sample.Main", "Ada", "Bob" );
        assertTrue( out, out.contains( "cast: Hello world, from Ada\n" ) && out.contains( "cast: Hello world, from Bob\n" ) );
        assertTrue( DynamicObject.class.isAssignableFrom( Start.loader_.loadClass( "sample.Main" ) ) );
        assertEquals( "", Captured.start() );
        assertEquals( "ClassNotFoundException\n", Captured.start( "sample.Missing" ) );
    }

    @Test
    public void anUnboundClassWarnsAndItsExceptionComesOut()
    {
        // After the warning, StaticUser still runs unbound, printing started before a
        // NullPointerException comes out.
        assertTrue( Captured.start( "sample.StaticUser", "x" ).startsWith(
                        "WARNING: Impossible dynamic binding for class : sample.StaticUser, " +
                        "Reason: Dj.object is used in the static method main\nstarted\n" +
                        "thrown: java.lang.NullPointerException" ) );
    }

    @Test
    public void versionPrintsDescriptionThenDate()
    {
        assertEquals( "DJBinder Basic version 1.0\nFebruary 10, 2000\n",
                      Captured.of( () -> Version.main( new String[0] ) ) );
    }
}
