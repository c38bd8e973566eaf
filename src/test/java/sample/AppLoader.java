/*
 * A ClassLoader that finds a class by turning its dotted name into a path under the folder,
 * reading the whole .class file and defining it; an IOException becomes a ClassNotFoundException
 * for that name.
 */
package sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * An application's own class loader, reading classes from a folder.
 */
public class AppLoader extends ClassLoader
{
    private final File dir_;

    public AppLoader( File dir )
    {
        this.dir_ = dir;
    }
    protected Class findClass( String name ) throws ClassNotFoundException
    {
        try
        {
            byte[] b = Files.readAllBytes( new File( this.dir_, name.replace( '.', '/' ) + ".class" ).toPath() );
            return defineClass( name, b, 0, b.length );
        }
        catch( IOException e )
        {
            throw new ClassNotFoundException( name );
        }
    }
}
