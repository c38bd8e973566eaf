package dorvario.djbinder;

/**
 *  Virtually typed objects are implemented as reified objects
 *  exhibiting the VirtuallyTyped trait.<br>
 *  Virtually typed objects behave as ordinary Java objects
 *  and are instances of the reified class.<br>
 *  Their virtual type is reified through
 *  an instance of the dorvario.djbinder.VirtualType class.
 *
 * <B>Responsibilities:</B>
 * <UL>
 *   <LI> Give access to the virtual type reified by the receiver</LI>
 * </UL>
 */
public interface VirtuallyTyped {
    /**
     *  Return the virtual type the receiver instance reifies.
     */
    VirtualType getVirtualType();
}
