/*
 * Pairs a short index with a factory Method as immutable public fields.
 */
package dorvario.djbinder;

import java.lang.reflect.Method;

class ImplementationMetaInfo
{
    public ImplementationMetaInfo( short value, Method factory )
    {
        this.index_ = value;
        this.factory_ = factory;
    }
    public final short index_;
    public final Method factory_;
}
