package sample;

/**
 * Stands for Greeter in casts and instanceof: the binder makes them dynamic.
 */
public interface DA_Greeter extends Greeter
{
}
