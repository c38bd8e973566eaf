/*
 * Declares two NEW methods, on a String and optionally an Object, that may throw
 * ClassNotFoundException.
 */
package dorvario.djbinder;

public interface DjObject
{
    public Object NEW( String s ) throws ClassNotFoundException;

    public Object NEW( String s, Object o ) throws ClassNotFoundException;
}
