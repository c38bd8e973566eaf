/*
 * Splits a method descriptor of the form (LI;)LC; into the delegated class C and the interface I,
 * and builds the descriptor (LI;)Ljava/lang/reflect/Method;; any other shape yields null.
 */
package dorvario.djbinder;

class DelegationStrings
{
    final String delegatedClass_;
    final String interfaceName_;
    final String newMethodSignature_;

    DelegationStrings( String c, String i, String s )
    {
        this.delegatedClass_ = c;
        this.interfaceName_ = i;
        this.newMethodSignature_ = s;
    }

    /**
     * For example, "(Lp/I;)Lp/C;" has its ';' at 5, which gives the interface "p/I", the class
     * "p/C" and the descriptor "(Lp/I;)Ljava/lang/reflect/Method;".
     */
    static DelegationStrings parseMethodSignature( String signature )
    {
        if( signature.regionMatches( 0, "(L", 0, 2 ) )
        {
            int i = signature.indexOf( ';', 2 );
            if( i > 0 &&
                signature.regionMatches( i + 1, ")L", 0, 2 ) )
            {
                String c = signature.substring( i + 3, signature.length() - 1 );
                String i2 = signature.substring( 2, i );
                String s = new StringBuffer( "(L" ).append( i2 ).append( ";)Ljava/lang/reflect/Method;" ).toString();

                return new DelegationStrings( c, i2, s );
            }
        }
        return null;
    }
}
