package sample;

import dorvario.djbinder.DynamicBinding;

/**
 * Makes a Shy a Greeter, failing on its object's first try.
 */
public class DI_Shy__Greeter implements Greeter
{
    public static DI_Shy__Greeter IMPLEMENTS( Greeter g )
    {
        return null;
    }
    public void init( Object param )
    {
        if( ((Shy) ((DynamicBinding) (Object) this).djGetMainObject()).tries_++ == 0 )
            throw new IllegalStateException( "first init failed" );
    }
    public String greet( String who )
    {
        return "Hello " + who + ", at last";
    }
}
