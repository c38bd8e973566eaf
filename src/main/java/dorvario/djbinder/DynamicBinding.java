/*
 * Declares getter and setter pairs for three values: an array of DynamicImplementation, a
 * Hashtable index table and a main DynamicObject.
 */
package dorvario.djbinder;

import java.util.Hashtable;

public interface DynamicBinding
{
    public DynamicImplementation[] djGetImplementations();
    public Hashtable djGetIndexTable();
    public DynamicObject djGetMainObject();
    public void djSetImplementations( DynamicImplementation[] implementations );
    public void djSetIndexTable( Hashtable indexTable );
    public void djSetMainObject( DynamicObject mainObject );
}
