/*
 * A Greeter helper for Person: init replaces the default Hello with a non-null String parameter,
 * and greet takes the name from the main object, reached by casting itself to DynamicBinding.
 */
package sample;

import dorvario.djbinder.DynamicBinding;

/**
 * Makes a Person a Greeter.
 */
public class DI_Person__Greeter implements Greeter
{
    private String greeting_ = "Hello";

    public static DI_Person__Greeter IMPLEMENTS( Greeter g )
    {
        return null;
    }
    public void init( Object param )
    {
        if( param != null )
            this.greeting_ = (String) param;
    }
    public String greet( String who )
    {
        Person p = (Person) ((DynamicBinding) (Object) this).djGetMainObject();
        return this.greeting_ + " " + who + ", from " + p.getName();
    }
}
