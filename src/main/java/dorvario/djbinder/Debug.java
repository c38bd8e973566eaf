/*
 * Holds a println hook whose empty body prints nothing.
 */
package dorvario.djbinder;

import java.io.PrintStream;

class Debug
{
    static void println( String s )
    {
    }
    private static PrintStream out_ = null;
}
