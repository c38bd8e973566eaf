/*
 * A DynamicBinding that adds init, which receives a main object as Object.
 */
package dorvario.djbinder;

public interface DynamicImplementation
extends DynamicBinding
{
    public void init( Object mainObj );
}
