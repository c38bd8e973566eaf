package sample;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

/**
 * Loads the class named by the second argument from the folder named by the first, through an
 * AppLoader and through URLClassLoader.newInstance, and calls it.
 */
public class LoaderMain
{
    public static void main( String[] args ) throws Exception
    {
        File dir = new File( args[0] );
        ClassLoader[] loaders = { new AppLoader( dir ), URLClassLoader.newInstance( new URL[] { dir.toURI().toURL() } ) };
        for( int i = 0; i < loaders.length; i++ )
        {
            Class c = loaders[i].loadClass( args[1] );
            System.out.println( c.getClassLoader().getClass().getSuperclass().getName() + ": " +
                                ((Callable) c.getDeclaredConstructor().newInstance()).call() );
        }
    }
}
