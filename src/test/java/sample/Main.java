/*
 * Each command-line word becomes a Person, which the code uses as a DA_Greeter through instanceof
 * and a cast, as in greet calls, identity and Manager.djEqual checks, and two helpers made through
 * Person.newHelper. A Main object then shows the instanceof test and the cast when the binder has
 * no helper for the class.
 */
package sample;

import dorvario.djbinder.Manager;

/**
 * The example application: each word of the command line names a Person, which becomes a Greeter
 * through the binder.
 */
public class Main
{
    public static void main( String[] args ) throws ClassNotFoundException
    {
        for( int i = 0; i < args.length; i++ )
        {
            Person p = new Person( args[i] );
            Object o = p;
            System.out.println( "instanceof: " + (o instanceof DA_Greeter) );
            // Person does not declare DA_Greeter, so this line only works if the binder supplies
            // the Greeter for it.
            Greeter g = (DA_Greeter) o;
            System.out.println( "cast: " + g.greet( "world" ) );
            // Casts the same object a second time and prints whether both casts gave one and the
            // same helper object.
            System.out.println( "same helper: " + (g == (DA_Greeter) o) );
            // Compares the person with its own helper, then with a separate Person of the same
            // name.
            System.out.println( "djEqual: " + Manager.djEqual( p, g ) + " " + Manager.djEqual( p, new Person( args[i] ) ) );
            // A null param makes newHelper call the one-argument Dj.object.NEW with the interface
            // name.
            Greeter h = (Greeter) p.newHelper( "sample.Greeter", null );
            // A non-null param takes the two-argument NEW path, with a DI_ class name and
            // "Welcome".
            Greeter w = (Greeter) p.newHelper( "sample.DI_Person__Greeter", "Welcome" );
            // h != g shows whether a NEW helper is a different object from the one the cast gave.
            System.out.println( "NEW: " + h.greet( "world" ) + " / " + w.greet( "world" ) + " " + (h != g) );
        }
        Object none = new Main();
        System.out.println( "no helper: " + (none instanceof DA_Greeter) );
        try
        {
            // Only the exception message is printed, so a successful cast here would print
            // nothing.
            Greeter g = (DA_Greeter) none;
        }
        catch( ClassCastException e )
        {
            System.out.println( e.getMessage() );
        }
    }
}
