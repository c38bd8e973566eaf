/*
 * Joins DynamicBinding and DjObject into one type with no members of its own.
 */
package dorvario.djbinder;

public interface DynamicObject
extends DynamicBinding, DjObject
{
}
