package sample;

import dorvario.djbinder.Dj;

/**
 * Uses Dj.object where there is no object: the binder cannot bind it.
 */
public class StaticUser
{
    public static void main( String[] args ) throws ClassNotFoundException
    {
        System.out.println( "started" );
        if( args.length > 0 )
            Dj.object.NEW( args[0] );
    }
}
