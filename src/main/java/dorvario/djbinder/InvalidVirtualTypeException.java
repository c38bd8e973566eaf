/*
 * Checked exception that carries only a message.
 */
package dorvario.djbinder;

public class InvalidVirtualTypeException extends Exception
{
    public InvalidVirtualTypeException( String msg )
    {
        super( msg );
    }
}
