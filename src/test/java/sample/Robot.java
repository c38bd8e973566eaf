/*
 * Gives each Robot a VirtualType that it reports through getVirtualType, then checks which of
 * three types get a DA_Greeter helper.
 */
package sample;

import dorvario.djbinder.InvalidVirtualTypeException;
import dorvario.djbinder.VirtualType;
import dorvario.djbinder.VirtuallyTyped;

/**
 * A virtually typed object: its helpers are named after its virtual type.
 */
public class Robot implements VirtuallyTyped
{
    private final VirtualType type_;

    public Robot( VirtualType type )
    {
        this.type_ = type;
    }
    public VirtualType getVirtualType()
    {
        return this.type_;
    }
    public static void main( String[] args ) throws InvalidVirtualTypeException
    {
        VirtualType android = VirtualType.create( "sample.Android", Robot.class );
        // The Cyborg type is built from the Android type, not from a class, so it has a parent
        // virtual type.
        VirtualType cyborg = VirtualType.create( "sample.Cyborg", android );
        // Drone is made straight from Robot.class, like Android but with no link to it.
        Object[] robots = { new Robot( android ), new Robot( cyborg ), new Robot( VirtualType.create( "sample.Drone", Robot.class ) ) };
        // Testing instanceof first prints "no helper" instead of letting a failed cast throw.
        for( int i = 0; i < robots.length; i++ )
            System.out.println( robots[i] instanceof DA_Greeter ? ((DA_Greeter) robots[i]).greet( "world" ) : "no helper" );
    }
}
