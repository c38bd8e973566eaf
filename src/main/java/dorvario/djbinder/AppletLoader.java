/*
 * Loads classes through a DynamicLoader built on the class loader of a given class. create() is
 * the only way to get an instance; the constructor makes the loader once, and every loadClass call
 * then goes to that same loader.
 */
package dorvario.djbinder;

import java.security.AccessController;
import java.security.PrivilegedAction;

public final class AppletLoader
{
     private AppletLoader( final Class c )
     { // the DynamicLoader is created with the class loader of the given start class
         // doPrivileged runs the creation with this class's own permissions rather than those of
         // the code calling create(), so a caller that may not create class loaders itself can
         // still get one.
         loader_ = (DynamicLoader) AccessController.doPrivileged( new PrivilegedAction()
                                                                  {
                                                                      public Object run()
                                                                      {
                                                                          return new DynamicLoader( c.getClassLoader() );
                                                                      }
                                                                  }
                                                                );
     }
     public static AppletLoader create( Class c )
     {
          return new AppletLoader( c );
     }
     /**
      * Delegates to the DynamicLoader; a ClassNotFoundException from it passes through unchanged.
      */
     public Class loadClass( String n ) throws ClassNotFoundException
     {
          return loader_.loadClass( n );
     }
     private DynamicLoader loader_ = null;
}
