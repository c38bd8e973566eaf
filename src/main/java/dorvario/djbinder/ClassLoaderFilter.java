/*
 * Gives class loaders a parent that defaults to Start.loader_, and defineClass_ variants that run
 * class bytes through DynamicMaker before defining them. ConstantTable rewrites calls to
 * defineClass on ClassLoader, SecureClassLoader and URLClassLoader so that they land on
 * defineClass_ in the filter classes. Classes defined this way are therefore rewritten by
 * DynamicMaker first. Binding and lookup failures inside DynamicMaker surface as ClassFormatError,
 * with a message prefixed by the name of the original exception.
 */
package dorvario.djbinder;

import java.security.ProtectionDomain;

public class ClassLoaderFilter extends ClassLoader
{
    protected ClassLoaderFilter()
    {
        super( Start.loader_ );
    }
    protected ClassLoaderFilter( ClassLoader target )
    {
        // A null target also falls back to Start.loader_, so a filter never gets the bootstrap
        // loader as its parent.
        super( target == null ? Start.loader_ : target );
    }
    // defineClass() is final, so rewritten calls are redirected to defineClass_()
    protected Class defineClass_( String classname, byte[] classcode, int offset, int length ) throws ClassFormatError
    {
        DynamicMaker maker;
        try
        {
            maker = new DynamicMaker( classcode, offset, length, this );
        }
        catch( ImpossibleBindingException e )
        {
            // ClassFormatError is unchecked, so wrapping keeps the same throws clause as
            // defineClass, which rewritten callers expect.
            throw new ClassFormatError( "ImpossibleBindingException: " + e.getMessage() );
        }
        catch( ClassNotFoundException e )
        {
            throw new ClassFormatError( "ClassNotFoundException: " + e.getMessage() );
        }
        // The maker's offset and length, not the caller's, describe the rewritten bytes.
        return super.defineClass( classname, maker.getBytes(), maker.getOffset(), maker.getLength() );
    }

    /**
     * Same steps as the four-argument form; the protection domain is passed on unchanged.
     */
    protected Class defineClass_( String classname, byte[] classcode, int offset, int length, ProtectionDomain protectionDomain ) throws ClassFormatError
    {
        DynamicMaker maker;
        try
        {
            maker = new DynamicMaker( classcode, offset, length, this );
        }
        catch( ImpossibleBindingException e )
        {
            throw new ClassFormatError( "ImpossibleBindingException: " + e.getMessage() );
        }
        catch( ClassNotFoundException e )
        {
            throw new ClassFormatError( "ClassNotFoundException: " + e.getMessage() );
        }
        return super.defineClass( classname, maker.getBytes(), maker.getOffset(), maker.getLength(), protectionDomain );
    }

    /**
     * Nameless form; ClassLoader.defineClass(byte[], int, int) takes the class name from the
     * rewritten bytes themselves.
     */
    protected Class defineClass_( byte[] classcode, int offset, int length ) throws ClassFormatError
    {
        DynamicMaker maker;
        try
        {
            maker = new DynamicMaker( classcode, offset, length, this );
        }
        catch( ImpossibleBindingException e )
        {
            throw new ClassFormatError( "ImpossibleBindingException: " + e.getMessage() );
        }
        catch( ClassNotFoundException e )
        {
            throw new ClassFormatError( "ClassNotFoundException: " + e.getMessage() );
        }
        return super.defineClass( maker.getBytes(), maker.getOffset(), maker.getLength() );
    }
}
