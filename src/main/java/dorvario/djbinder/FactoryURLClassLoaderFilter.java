/*
 * A URLClassLoaderFilter whose parent defaults to Start.loader_ and whose loadClass first asks the
 * installed security manager, if any, for access to the class's package before delegating.
 */
package dorvario.djbinder;

import java.net.URL;

final class FactoryURLClassLoaderFilter extends URLClassLoaderFilter
{
    FactoryURLClassLoaderFilter( URL[] urls )
    {
        super( urls, Start.loader_ );
    }
    FactoryURLClassLoaderFilter( URL[] urls, ClassLoader extraLoader )
    {
        super( urls, extraLoader == null ? Start.loader_ : extraLoader );
    }
    public final synchronized Class loadClass( String name, boolean resolve ) throws ClassNotFoundException
    {
        // checks package access with the security manager before delegating
        SecurityManager security = System.getSecurityManager();
        if( security != null )
        {
            // A name with no dot, in the default package, skips the check; for example, "a.b.C"
            // checks the package "a.b".
            int i = name.lastIndexOf( '.' );
            if( i != -1 )
            {
                security.checkPackageAccess( name.substring( 0, i ) );
            }
        }

        return super.loadClass( name, resolve );
    }
}
