/*
 * Checked exception; ClassLoaderFilter turns it into a ClassFormatError.
 */
package dorvario.djbinder;

public class ImpossibleBindingException extends Exception
{
    public ImpossibleBindingException( String msg )
    {
        super( msg );
    }
}
