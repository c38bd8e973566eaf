package sample;

/**
 * The interface that Person knows nothing of.
 */
public interface Greeter
{
    String greet( String who );
}
