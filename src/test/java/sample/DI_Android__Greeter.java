package sample;

/**
 * Makes a Robot of virtual type Android, or of a subtype, a Greeter.
 */
public class DI_Android__Greeter implements Greeter
{
    public static DI_Android__Greeter IMPLEMENTS( Greeter g )
    {
        return null;
    }
    public String greet( String who )
    {
        return "Beep " + who;
    }
}
