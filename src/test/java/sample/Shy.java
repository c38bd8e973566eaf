package sample;

/**
 * Its Greeter helper fails to initialise the first time: the cast after that makes it again.
 */
public class Shy
{
    int tries_ = 0;

    public static void main( String[] args )
    {
        Object o = new Shy();
        try
        {
            ((DA_Greeter) o).greet( "world" );
        }
        catch( IllegalStateException e )
        {
            System.out.println( e.getMessage() );
        }
        System.out.println( ((DA_Greeter) o).greet( "world" ) );
    }
}
