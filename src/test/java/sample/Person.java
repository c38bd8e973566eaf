package sample;

import dorvario.djbinder.Dj;

/**
 * An application class that implements no Greeter.
 */
public class Person
{
    private final String name_;

    public Person( String name )
    {
        this.name_ = name;
    }
    public String getName()
    {
        return this.name_;
    }
    /**
     * A new helper of this person, by interface or by DI_ name.
     */
    public Object newHelper( String name, Object param ) throws ClassNotFoundException
    {
        return param == null ? Dj.object.NEW( name ) : Dj.object.NEW( name, param );
    }
}
