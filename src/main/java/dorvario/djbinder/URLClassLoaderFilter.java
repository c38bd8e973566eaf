/*
 * Loads classes through a companion plain URLClassLoader over the same URLs, rewrites them with
 * DynamicMaker and defines the result here. findClass loads the original class in the companion,
 * reads its class file through that class's resource, and defines the rewritten bytes with the
 * original protection domain. When binding is impossible the unmodified bytes are defined after a
 * warning. addURL keeps both loaders' URL lists in step, and the newInstance factories record the
 * caller's access control context for the privileged read.
 */
package dorvario.djbinder;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

/** 
 * This class must act as a filter to convert pre-dynabinder code in dynabinder code.
 */
public class URLClassLoaderFilter extends java.net.URLClassLoader {
    /**
     * Set only by newInstance; the constructors leave it null.
     */
    private AccessControlContext accCtx_;

    /* Loads the unmodified classes, used to locate their bytes and protection domain */
    URLClassLoaderFilter.StandardURLClassLoader standardURLLoader_;

    /**
     * The companion uses URLClassLoader's default parent, the system class loader.
     */
    protected URLClassLoaderFilter(URL[] urls) {
        super(urls, Start.loader_);
        standardURLLoader_ = new URLClassLoaderFilter.StandardURLClassLoader(this, urls);
    }

    protected URLClassLoaderFilter(URL[] urls, ClassLoader loader) {
        super(urls, (loader == null) ? Start.loader_ : loader);
        standardURLLoader_ = new URLClassLoaderFilter.StandardURLClassLoader(this, urls);
    }

    protected URLClassLoaderFilter(URL[] urls, ClassLoader loader, URLStreamHandlerFactory handler) {
        super(urls, (loader == null) ? Start.loader_ : loader, handler);
        standardURLLoader_ = new URLClassLoaderFilter.StandardURLClassLoader(this, 
								urls, 
    							ClassLoader.getSystemClassLoader(), 
								handler);
    }

    /**
     * Both loaders must see the same URLs, or findClass could not locate a class that was added
     * here.
     */
    protected void addURL(URL url) {
        super.addURL(url);
        standardURLLoader_.addURL(url);
    }
    
    /**
     * Same rewriting as SecureClassLoaderFilter; final, so subclasses cannot change it.
     */
    protected final Class defineClass_(String name, byte[] b, int off, int len) throws ClassFormatError {
        DynamicMaker maker;

        try {
            maker = new DynamicMaker(b, off, len, this);
        } catch (ImpossibleBindingException e) {
            throw new ClassFormatError("ImpossibleBindingException: " + e.getMessage());
        } catch (ClassNotFoundException e2) {
            throw new ClassFormatError("ClassNotFoundException: " + e2.getMessage());
        }

        return super.defineClass(name, maker.getBytes(), maker.getOffset(), maker.getLength());
    }

    protected final Class defineClass_(String name, byte[] b, int off, int len, CodeSource codesource) throws ClassFormatError {
        DynamicMaker maker;

        try {
            maker = new DynamicMaker(b, off, len, this);
        } catch (ImpossibleBindingException e) {
            throw new ClassFormatError("ImpossibleBindingException: " + e.getMessage());
        } catch (ClassNotFoundException e2) {
            throw new ClassFormatError("ClassNotFoundException: " + e2.getMessage());
        }

        return super.defineClass(name, maker.getBytes(), maker.getOffset(), maker.getLength(), codesource);
    }

    protected final Class defineClass_(String name, byte[] b, int off, int len, ProtectionDomain protectiondomain)
            throws ClassFormatError {
        DynamicMaker maker;

        try {
            maker = new DynamicMaker(b, off, len, this);
        } catch (ImpossibleBindingException e) {
            throw new ClassFormatError("ImpossibleBindingException: " + e.getMessage());
        } catch (ClassNotFoundException e2) {
            throw new ClassFormatError("ClassNotFoundException: " + e2.getMessage());
        }

        return super.defineClass(name, maker.getBytes(), maker.getOffset(), maker.getLength(), protectiondomain);
    }

    protected final Class defineClass_(byte[] b, int off, int len) throws ClassFormatError {
        DynamicMaker maker;

        try {
            maker = new DynamicMaker(b, off, len, this);
        } catch (ImpossibleBindingException e) {
            throw new ClassFormatError("ImpossibleBindingException: " + e.getMessage());
        } catch (ClassNotFoundException e2) {
            throw new ClassFormatError("ClassNotFoundException: " + e2.getMessage());
        }

        return super.defineClass(maker.getBytes(), maker.getOffset(), maker.getLength());
    }

    /**
     * Only ImpossibleBindingException is handled: the unmodified bytes are then defined without
     * the protection domain. A ClassNotFoundException from the maker propagates to findClass.
     */
    final Class dynamizeAndDefine(String name, byte[] b, int len, ProtectionDomain protectiondomain)
                           throws ClassNotFoundException {
        DynamicMaker maker;

        try {
            maker = new DynamicMaker(b, 0, len, this);
        } catch (ImpossibleBindingException e) {
            System.out.println("WARNING: Impossible dynamic binding for class : " +
                               name + ", Reason: " + e.getMessage());
            return defineClass(name, b, 0, len);
        }

        return defineClass(name, maker.getBytes(), maker.getOffset(), maker.getLength(), protectiondomain);
    }

    /**
     * Class.getResource resolves a plain file name relative to the class's package, so a.b.Foo
     * reads Foo.class from a/b/.
     */
    protected Class findClass(final String name) throws ClassNotFoundException {
        int c = name.lastIndexOf('.');
        String filename = (c == -1) ? name + ".class" : name.substring(c + 1) + ".class";

        // Throws ClassNotFoundException out of findClass when the companion cannot load the name,
        // possibly after delegating to its parent.
        final Class standardClass = standardURLLoader_.loadClass(name);

        try {
            return (Class) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                                         public Object run() throws ClassNotFoundException {

                // After each read the buffer grows to pos + 4096, so at least 4096 bytes stay free
                // and a read returns 0 only at end of stream. For a 5000-byte file: pos 4096 with
                // length 8192, then pos 5000 with length 9096, then -1 ends the loop.
                byte[] b = new byte[4096];
                URL url = standardClass.getResource(filename);
                int cnt, pos = 0;

                try (InputStream in = url.openStream()) { // closed when read, or on failure
                    while ((cnt = in.read(b, pos, b.length - pos)) > 0) {
                        pos += cnt;
                        byte[] b2 = new byte[pos + 4096];
                        System.arraycopy(b, 0, b2, 0, b.length);
                        b = b2;
                    }
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name);
                }

                return dynamizeAndDefine(name, b, pos, standardClass.getProtectionDomain());
            }
                                                     }, accCtx_);
        } catch (java.security.PrivilegedActionException e) {
            // run declares only ClassNotFoundException as a checked exception, so the wrapped
            // exception always has that type.
            throw (ClassNotFoundException) e.getException();
        }
    }

    /**
     * The loader is built under doPrivileged, and the caller's context is stored so findClass
     * later reads bytes with no more rights than this caller had.
     */
    public static URLClassLoader newInstance(final URL[] urls) {
        final AccessControlContext acc = AccessController.getContext();

        URLClassLoaderFilter nurlcl =
                (URLClassLoaderFilter)
                AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return new FactoryURLClassLoaderFilter(urls, Start.loader_);
                }
            });

        nurlcl.accCtx_ = acc;
        return nurlcl;
    }

    /**
     * A null parent falls back to Start.loader_.
     */
    public static URLClassLoader newInstance(final URL[] urls, final ClassLoader parent) {
        final AccessControlContext acc = AccessController.getContext();

        URLClassLoaderFilter nurlcl =
                (URLClassLoaderFilter)
                AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return new FactoryURLClassLoaderFilter(urls, (parent == null) ? Start.loader_ : parent);
                }
            });

        nurlcl.accCtx_ = acc;
        return nurlcl;
    }

    /**
     * Plain URLClassLoader whose addURL is widened to public so the enclosing loader can forward
     * URLs to it.
     */
    private final static class StandardURLClassLoader extends URLClassLoader {
	    private final URLClassLoaderFilter owner;
        
        StandardURLClassLoader(URLClassLoaderFilter owner, URL[] urls) {
            super(urls);
            this.owner = owner;
        }
        
        StandardURLClassLoader(URLClassLoaderFilter owner, URL[] urls, ClassLoader parent, URLStreamHandlerFactory handler) {
            super(urls, parent, handler);
	        this.owner = owner;
        }
        
        public void addURL(URL url) {
            super.addURL(url);
        }
    }
}
