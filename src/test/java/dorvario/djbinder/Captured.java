package dorvario.djbinder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * What a piece of code prints, for the tests.
 */
public final class Captured
{
    public interface Body
    {
        void run() throws Throwable;
    }
    /**
     * What body prints on System.out, then "thrown: " and what it threw, if it did.
     */
    public static String of( Body body )
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut( new PrintStream( bytes, true ) );
        try
        {
            body.run();
        }
        catch( Throwable t )
        {
            System.out.println( "thrown: " + t );
        }
        finally
        {
            System.setOut( out );
        }
        return bytes.toString().replace( "\r", "" );
    }
    /**
     * What Start prints for these arguments.
     */
    public static String start( String... args )
    {
        return of( () -> Start.main( args ) );
    }
}
