/*
 * The constructor does the whole rewrite at once. It parses the constant pool into a ConstantTable
 * and repoints the DA_ class names. It then copies the class after the pool into a byte stream,
 * cleaning descriptors, rewriting or replacing Code attributes and appending the binding
 * interfaces, fields and methods. The put and ref helpers share that table and stream, so every
 * constant they add grows the pool that is written last, ahead of the copied rest. getBytes,
 * getOffset and getLength give the result: for a DA_ class, or when the bytes come out the same,
 * they are the array, offset and length passed in.
 */
package dorvario.djbinder;

import java.io.ByteArrayOutputStream;

/**
 * Rewrites one class file so that the class runs under the binder: DA_ types become their real
 * types with dynamic casts, Dj.object becomes the object itself, loader classes are rebased on
 * their filters, and the binding members that Manager uses are added. Every replaced instruction
 * keeps its length, so no offset, exception table or stack map moves.
 */
class DynamicMaker
{
    /**
     * code holds a class file from offset for length bytes. The loader resolves the superclass to
     * choose the kind of rewrite, and any ClassNotFoundException from it passes out.
     */
    DynamicMaker( byte[] code, int offset, int length, ClassLoader loader ) throws ImpossibleBindingException, ClassNotFoundException
    {
        this.code_ = code;
        this.offset_ = offset;
        this.length_ = length;
        ConstantTable ct = new ConstantTable();
        this.ct_ = ct;
        // The pool count follows the four-byte magic and two version numbers. It is kept so the
        // end can tell whether any constant was added, and so the defineClass scan covers only the
        // original constants.
        int constants = getu2( code, offset + 8 );
        // parse returns the offset just past the pool, where access flags, this class and super
        // class follow as three u2 values.
        int i = ct.parse( code, offset + 8 );
        int poolEnd = i;
        int access = getu2( code, i );
        this.thisClass_ = getu2( code, i + 2 );
        int superClass = getu2( code, i + 4 );
        String name = ct.nameOfClass( this.thisClass_ );
        // lastIndexOf gives -1 for a class without a package, so the whole name is kept.
        String simpleName = name.substring( name.lastIndexOf( '/' ) + 1 );
        // DynamicLoader hands DA_ classes to its parent; a filter loader leaves them as they are.
        if( simpleName.startsWith( "DA_" ) )
            return;

        // The DA_ Class constants are pointed at the real types' names.
        int[] da = ct.daClasses();
        // This must run before the methods are copied, because rewriteCode reads these same Class
        // constants as the real type names when it builds the djcast calls.
        for( int j = 0; da != null && j < da.length; j++ )
        {
            String daName = ct.nameOfClass( da[j] );
            boolean array = daName.charAt( 0 ) == '[';
            // A non-array name is wrapped as an object descriptor so cleanDescriptor can match it:
            // sample/DA_Greeter goes in as Lsample/DA_Greeter; and comes back as Lsample/Greeter;,
            // and the L and semicolon are stripped again below.
            String realName = cleanDescriptor( array ? daName : "L" + daName + ";" );
            // Null means DA_ does not start a simple name, and the constant stays as it is.
            // Otherwise the u2 just past the tag byte, which is the Class constant's name index,
            // is pointed at the cleaned name.
            if( realName != null )
                ct.replaceu2( ct.pc( da[j] ) + 1,
                              ct.addConstant( array ? realName : realName.substring( 1, realName.length() - 1 ) ) );
        }

        // NONE adds no binding members, while MAIN and HELPER decide which interfaces, fields and
        // methods are appended below.
        int kind = NONE;
        boolean loaderClass = false;
        if( (access & 0x0200) == 0 && superClass != 0 ) // not an interface
        {
            // The superclass is loaded under its possibly replaced name, so the checks below see
            // the type the rewritten class will extend.
            int newSuper = ct.filterClassIndex( superClass );
            Class superType = loader.loadClass( ct.nameOfClass( newSuper ).replace( '/', '.' ) );
            // A class whose superclass is one of the three loader filters, directly or further up,
            // gets its defineClass calls renamed.
            loaderClass = ClassLoaderFilter.class.isAssignableFrom( superType ) ||
                          SecureClassLoaderFilter.class.isAssignableFrom( superType ) ||
                          URLClassLoaderFilter.class.isAssignableFrom( superType );
            superClass = newSuper;
            // A class whose superclass already implements DynamicBinding inherits the binding
            // members and stays NONE. Otherwise DI_ classes become helpers and all others become
            // main objects.
            if( !DynamicBinding.class.isAssignableFrom( superType ) )
                kind = simpleName.startsWith( "DI_" ) ? HELPER : MAIN;
        }
        // It is given the count read before any constant was added, so only the class's own
        // Methodrefs are scanned.
        if( loaderClass )
            this.renameDefineClass( constants );

        // The stream holds everything after the pool, because the pool can only be written once
        // every helper has added its constants. The extra 1024 bytes leave room for the appended
        // members.
        ByteArrayOutputStream out = new ByteArrayOutputStream( length + 1024 );
        this.out_ = out;
        this.putu2( access );
        this.putu2( this.thisClass_ );
        // For a class that is not an interface, this may now be the index returned by
        // filterClassIndex rather than the original superclass.
        this.putu2( superClass );
        i += 6;

        // interfaces
        int interfaces = getu2( code, i );
        // The count includes the interfaces appended after the original list: two for a helper and
        // one for a main object.
        this.putu2( interfaces + (kind == HELPER ? 2 : kind == MAIN ? 1 : 0) );
        out.write( code, i + 2, 2 * interfaces );
        i += 2 + 2 * interfaces;
        if( kind == HELPER )
        {
            this.putu2( this.classConstant( "dorvario/djbinder/DynamicImplementation" ) );
            this.putu2( this.classConstant( "dorvario/djbinder/DjObject" ) );
        }
        else if( kind == MAIN )
            this.putu2( this.classConstant( "dorvario/djbinder/DynamicObject" ) );

        // fields, with their descriptors cleaned of DA_
        int fields = getu2( code, i );
        // These counts match the fields written after the loop: three for a helper and two for a
        // main object.
        this.putu2( fields + (kind == HELPER ? 3 : kind == MAIN ? 2 : 0) );
        i += 2;
        for( int f = 0; f < fields; f++ )
        {
            // end is found first so the field's attribute table can be copied raw, from its count
            // to its end.
            int end = this.skipAttributes( i + 6 );
            this.putu2( getu2( code, i ) );
            this.putu2( getu2( code, i + 2 ) );
            // Only the descriptor is cleaned, so a field typed Lsample/DA_Greeter; is declared as
            // Lsample/Greeter;.
            this.putu2( this.cleanUtf8( getu2( code, i + 4 ) ) );
            out.write( code, i + 6, end - i - 6 );
            i = end;
        }
        if( kind != NONE )
        {
            this.putField( "djImplementations_", IMPLEMENTATIONS );
            this.putField( "djIndexTable_", INDEX_TABLE );
            if( kind == HELPER )
                this.putField( "djMainObject_", DYNAMIC_OBJECT );
        }

        // methods
        int methods = getu2( code, i );
        // This is where the method count sits; it is patched in the finished bytes once putMethods
        // has said how many methods it added.
        int countAt = out.size();
        this.putu2( methods );
        i += 2;
        boolean hasInit = false;
        for( int m = 0; m < methods; m++ )
        {
            int methodAccess = getu2( code, i );
            String methodName = ct.textOfUtf_8( getu2( code, i + 2 ) );
            // The descriptor is cleaned first, so both the init check and the delegation parse see
            // real type names.
            int descriptor = this.cleanUtf8( getu2( code, i + 4 ) );
            String descriptorText = ct.textOfUtf_8( descriptor );
            // A class's own init(Object) stops putMethods from adding the empty one.
            hasInit |= methodName.equals( "init" ) && descriptorText.equals( "(Ljava/lang/Object;)V" );
            DelegationStrings ds = null;
            // Only the IMPLEMENTS method of a DI_ class gets a new descriptor and body.
            if( simpleName.startsWith( "DI_" ) && methodName.equals( "IMPLEMENTS" ) )
                ds = DelegationStrings.parseMethodSignature( descriptorText );
            this.putu2( methodAccess );
            this.putu2( getu2( code, i + 2 ) );
            this.putu2( ds == null ? descriptor : ct.addConstant( ds.newMethodSignature_ ) );
            // The attribute count is kept, since a replaced Code attribute still counts as one.
            int attributes = getu2( code, i + 6 );
            this.putu2( attributes );
            i += 8;
            for( int a = 0; a < attributes; a++ )
            {
                // attribute_length follows the two-byte name, so the whole attribute is that
                // length plus six.
                int attributeLength = getu4( code, i + 2 );
                // A Code attribute is recognised by its name index. When the pool holds no Code
                // name, indexOfCode is zero, no attribute counts as Code, and every attribute is
                // copied raw.
                if( getu2( code, i ) != ct.indexOfCode() || ct.indexOfCode() == 0 )
                    out.write( code, i, 6 + attributeLength );
                else if( ds != null )
                {
                    // return Manager.getFactory( Class.forName( <delegated class> ) );
                    int s = ct.addConstant( (byte) 8, ct.addConstant( ds.delegatedClass_.replace( '/', '.' ) ) );
                    // The constants are a String (tag 8) holding the delegated class's dotted
                    // name, then Methodrefs for Class.forName and Manager.getFactory.
                    int forName = this.methodRef( "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;" );
                    int getFactory = this.methodRef( MANAGER, "getFactory", "(Ljava/lang/Class;)Ljava/lang/reflect/Method;" );
                    // The new body is ldc_w of that string, two invokestatic calls and areturn,
                    // with a stack depth of 1 and max locals of 1 for a static method or 2
                    // otherwise. The old body and its sub-attributes are dropped, and a body
                    // without branches needs no stack map.
                    this.putCode( 1, (methodAccess & 0x0008) != 0 ? 1 : 2,
                                  new int[] { 0x13, s >> 8, s, 0xb8, forName >> 8, forName, 0xb8, getFactory >> 8, getFactory, 0xb0 } );
                }
                else
                {
                    // The attribute is copied so that rewriteCode edits the copy, and the input
                    // array stays intact for the unchanged check at the end.
                    byte[] attribute = new byte[6 + attributeLength];
                    System.arraycopy( code, i, attribute, 0, attribute.length );
                    // Code begins 14 bytes into the attribute, after the name, the length, max
                    // stack, max locals and the u4 code length at 10.
                    this.rewriteCode( attribute, 14, getu4( attribute, 10 ), (methodAccess & 0x0008) != 0, methodName );
                    out.write( attribute, 0, attribute.length );
                }
                i += 6 + attributeLength;
            }
        }
        // putMethods returns how many methods it wrote: 8 for a main object, and 9 or 10 for a
        // helper.
        if( kind != NONE )
            methods += this.putMethods( kind, hasInit );
        out.write( code, i, offset + length - i ); // class attributes
        byte[] rest = out.toByteArray();
        // The method count is patched in big-endian order, now that the added methods are known.
        rest[countAt] = (byte)(methods >> 8);
        rest[countAt + 1] = (byte) methods;

        // Where nothing changed, the bytes that came in are kept.
        if( ct.numberOfConstants() == constants && rest.length == offset + length - poolEnd )
        {
            // The stream is compared with the input from the end of the pool. The same pool count
            // and the same bytes mean no new array is built, as for a class that uses no DA_ type
            // and gets no members.
            int k = 0;
            while( k < rest.length && rest[k] == code[poolEnd + k] )
                k++;
            if( k == rest.length )
                return;
        }
        // The class is rebuilt as the input's magic and version bytes, the new pool count, the
        // grown pool, then the rest.
        out.reset();
        out.write( code, offset, 8 );
        this.putu2( ct.numberOfConstants() );
        out.write( ct.tableByteCode(), 0, ct.tableSize() );
        out.write( rest, 0, rest.length );
        // The result now starts at zero in an array of its own.
        this.code_ = out.toByteArray();
        this.offset_ = 0;
        this.length_ = this.code_.length;
    }

    /**
     * Drops DA_ from each class name of a descriptor whose simple name starts with it:
     * (Lp/DA_X;[Lq/DA_Y;I)Lp/DA_X; gives (Lp/X;[Lq/Y;I)Lp/X;. Null when there is none.
     */
    static String cleanDescriptor( String descriptor )
    {
        // The buffer is created only on the first match, so a descriptor without DA_ allocates
        // nothing and returns null.
        StringBuffer clean = null;
        // done marks where the next uncopied part of the input starts.
        int done = 0;
        for( int i = 0; i < descriptor.length(); i++ )
        {
            if( descriptor.charAt( i ) == 'L' )
            {
                // A class name runs from the L to the next semicolon; without a semicolon the scan
                // stops and the rest is copied as is.
                int end = descriptor.indexOf( ';', i );
                if( end < 0 )
                    break;
                // The simple name starts after the last slash before the semicolon. If that slash
                // belongs to an earlier name, it starts right after the L: in (Lp/A;LDA_X;)V the
                // second L is at 6 and the slash found is at 3, so simple is 4 and moves to 7.
                int simple = descriptor.lastIndexOf( '/', end ) + 1;
                if( simple <= i )
                    simple = i + 1;
                if( descriptor.regionMatches( simple, "DA_", 0, 3 ) )
                {
                    if( clean == null )
                        clean = new StringBuffer( descriptor.length() );
                    clean.append( descriptor.substring( done, simple ) );
                    // The text up to the simple name is copied and DA_ is skipped: for (LDA_X;)V,
                    // (L is appended and done moves to 5.
                    done = simple + 3;
                }
                // Jumping to the semicolon means letters inside a name, such as the L of Lp/Lamp;,
                // are never read as the start of a new name.
                i = end;
            }
        }
        if( clean == null )
            return null;
        // What follows the last match is appended unchanged.
        return clean.append( descriptor.substring( done ) ).toString();
    }

    /**
     * The three getters give the input array, offset and length when nothing was rewritten;
     * otherwise they give a new array that holds exactly the class, from offset zero.
     */
    byte[] getBytes()
    {
        return this.code_;
    }
    int getLength()
    {
        return this.length_;
    }
    int getOffset()
    {
        return this.offset_;
    }

    /**
     * A Class constant (tag 7) is built on the UTF-8 entry for className.
     */
    private int classConstant( String className )
    {
        return this.ct_.addConstant( (byte) 7, this.ct_.addConstant( className ) );
    }

    /**
     * A UTF-8 descriptor with DA_ gets a cleaned copy, whose number is returned.
     */
    private int cleanUtf8( int utf8 )
    {
        // An index with no DA_ is returned unchanged, so an untouched descriptor keeps its bytes
        // in the output.
        String clean = cleanDescriptor( this.ct_.textOfUtf_8( utf8 ) );
        return clean == null ? utf8 : this.ct_.addConstant( clean );
    }

    private int fieldRef( String name, String descriptor )
    {
        // A Fieldref (tag 9) on this class itself, where the binding fields are declared.
        return this.ct_.addConstant( (byte) 9, this.thisClass_, this.nameAndType( name, descriptor ) );
    }

    private static int getu2( byte[] arr, int i )
    {
        // Big-endian, as in class files; masking stops Java's signed bytes from spreading into the
        // upper bits.
        return ((arr[i] & 0xff) << 8) | (arr[i + 1] & 0xff);
    }

    private static int getu4( byte[] arr, int i )
    {
        // Two big-endian halves.
        return (getu2( arr, i ) << 16) | getu2( arr, i + 2 );
    }

    /**
     * Length of the instruction at pc; start is where the method's code begins, for the padding
     * of the switches.
     */
    private static int instructionLength( byte[] arr, int pc, int start )
    {
        int op = arr[pc] & 0xff;
        // pad counts the bytes that put a switch's first four-byte operand at a multiple of four
        // from the code start: at code offset 5 it is 3 - 1 = 2, so the default offset begins at
        // 8.
        int pad = 3 - (pc - start) % 4;
        switch( op )
        {
            // Instructions with one operand byte.
            case 0x10: case 0x12: case 0xa9: case 0xbc:
            case 0x15: case 0x16: case 0x17: case 0x18: case 0x19:
            case 0x36: case 0x37: case 0x38: case 0x39: case 0x3a:
                return 2;
            case 0xaa: // tableswitch
                // Opcode, padding, default, low and high, then one four-byte offset for each value
                // from low to high: at code offset 0 with low 0 and high 2, that is 1 + 3 + 12 +
                // 12 = 28.
                return 1 + pad + 12 + 4 * (getu4( arr, pc + 1 + pad + 8 ) - getu4( arr, pc + 1 + pad + 4 ) + 1);
            case 0xab: // lookupswitch
                // Opcode, padding, default and pair count, then eight bytes for each match-offset
                // pair.
                return 1 + pad + 8 + 8 * getu4( arr, pc + 1 + pad + 4 );
            // Instructions five bytes long.
            case 0xb9: case 0xba: case 0xc8: case 0xc9:
                return 5;
            case 0xc4: // wide
                // wide widens a local index to two bytes, and with iinc it widens the increment as
                // well.
                return (arr[pc + 1] & 0xff) == 0x84 ? 6 : 4;
            case 0xc5:
                // A class index and a dimension count follow the opcode.
                return 4;
            default:
                // These take a two-byte operand, or for iinc two one-byte operands; any other
                // opcode is one byte.
                if( op == 0x11 || op == 0x13 || op == 0x14 || op == 0x84 ||
                    (op >= 0x99 && op <= 0xa8) || (op >= 0xb2 && op <= 0xb8) ||
                    op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc6 || op == 0xc7 )
                    return 3;
                return 1;
        }
    }

    /**
     * A Methodref (tag 10) joins a Class constant and a NameAndType.
     */
    private int methodRef( String className, String name, String descriptor )
    {
        return this.ct_.addConstant( (byte) 10, this.classConstant( className ), this.nameAndType( name, descriptor ) );
    }

    private int nameAndType( String name, String descriptor )
    {
        // A NameAndType (tag 12) joins the UTF-8 name and descriptor.
        return this.ct_.addConstant( (byte) 12, this.ct_.addConstant( name ), this.ct_.addConstant( descriptor ) );
    }

    /**
     * Writes a method whose body is the given instructions, with no exception table and no
     * attribute.
     */
    private void putMethod( int access, String name, String descriptor, int maxStack, int maxLocals, int[] instructions )
    {
        this.putu2( access );
        this.putu2( this.ct_.addConstant( name ) );
        this.putu2( this.ct_.addConstant( descriptor ) );
        // The method has one attribute, its Code.
        this.putu2( 1 );
        this.putCode( maxStack, maxLocals, instructions );
    }

    private void putCode( int maxStack, int maxLocals, int[] instructions )
    {
        // The Code name is added the first time it is needed and recorded, so later Code checks in
        // the constructor see it.
        if( this.ct_.indexOfCode() == 0 )
            this.ct_.setIndexOfCode( this.ct_.addConstant( "Code" ) );
        this.putu2( this.ct_.indexOfCode() );
        this.putu2( 0 );
        // This is the u4 attribute length written as two halves. Max stack, max locals, the u4
        // code length and two empty counts take 12 bytes besides the code, so a five-byte body
        // gives 17.
        this.putu2( 12 + instructions.length );
        this.putu2( maxStack );
        this.putu2( maxLocals );
        this.putu2( 0 );
        this.putu2( instructions.length );
        for( int i = 0; i < instructions.length; i++ )
            this.out_.write( instructions[i] );
        this.putu2( 0 ); // exception table
        this.putu2( 0 ); // attributes
    }

    private void putField( String name, String descriptor )
    {
        this.putu2( 0x0082 ); // private transient
        this.putu2( this.ct_.addConstant( name ) );
        this.putu2( this.ct_.addConstant( descriptor ) );
        // The field has no attributes.
        this.putu2( 0 );
    }

    /**
     * Writes the binding members and returns how many methods were written.
     */
    private int putMethods( int kind, boolean hasInit )
    {
        // Both kinds have these two fields, and both kinds' NEW methods call Manager.NEW with a
        // DynamicObject as the first argument.
        int implementations = this.fieldRef( "djImplementations_", IMPLEMENTATIONS );
        int indexTable = this.fieldRef( "djIndexTable_", INDEX_TABLE );
        int new2 = this.methodRef( MANAGER, "NEW", "(Ldorvario/djbinder/DynamicObject;Ljava/lang/String;)Ljava/lang/Object;" );
        int new3 = this.methodRef( MANAGER, "NEW", "(Ldorvario/djbinder/DynamicObject;Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;" );
        // Each field gets a getter (aload_0, getfield, areturn) and a setter (aload_0, aload_1,
        // putfield, return).
        this.putMethod( 1, "djGetImplementations", "()" + IMPLEMENTATIONS, 1, 1,
                        new int[] { 0x2a, 0xb4, implementations >> 8, implementations, 0xb0 } );
        this.putMethod( 1, "djSetImplementations", "(" + IMPLEMENTATIONS + ")V", 2, 2,
                        new int[] { 0x2a, 0x2b, 0xb5, implementations >> 8, implementations, 0xb1 } );
        this.putMethod( 1, "djGetIndexTable", "()" + INDEX_TABLE, 1, 1,
                        new int[] { 0x2a, 0xb4, indexTable >> 8, indexTable, 0xb0 } );
        this.putMethod( 1, "djSetIndexTable", "(" + INDEX_TABLE + ")V", 2, 2,
                        new int[] { 0x2a, 0x2b, 0xb5, indexTable >> 8, indexTable, 0xb1 } );
        if( kind == MAIN )
        {
            // The main object is the object itself, so there is nothing to keep.
            this.putMethod( 1, "djGetMainObject", "()" + DYNAMIC_OBJECT, 1, 1, new int[] { 0x2a, 0xb0 } );
            this.putMethod( 1, "djSetMainObject", "(" + DYNAMIC_OBJECT + ")V", 0, 2, new int[] { 0xb1 } );
            // NEW passes this as the DynamicObject, with its own arguments, on to Manager.NEW.
            this.putMethod( 1, "NEW", "(Ljava/lang/String;)Ljava/lang/Object;", 2, 2,
                            new int[] { 0x2a, 0x2b, 0xb8, new2 >> 8, new2, 0xb0 } );
            this.putMethod( 1, "NEW", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;", 3, 3,
                            new int[] { 0x2a, 0x2b, 0x2c, 0xb8, new3 >> 8, new3, 0xb0 } );
            // Four accessors, two main-object methods and two NEW methods make eight.
            return 8;
        }
        // A helper keeps its main object in djMainObject_ and passes that object, not itself, to
        // Manager.NEW.
        int main = this.fieldRef( "djMainObject_", DYNAMIC_OBJECT );
        // This refers to this class's no-argument constructor, which djFactory calls, so a helper
        // class needs one.
        int init = this.ct_.addConstant( (byte) 10, this.thisClass_, this.nameAndType( "<init>", "()V" ) );
        this.putMethod( 1, "djGetMainObject", "()" + DYNAMIC_OBJECT, 1, 1,
                        new int[] { 0x2a, 0xb4, main >> 8, main, 0xb0 } );
        this.putMethod( 1, "djSetMainObject", "(" + DYNAMIC_OBJECT + ")V", 2, 2,
                        new int[] { 0x2a, 0x2b, 0xb5, main >> 8, main, 0xb1 } );
        this.putMethod( 1, "NEW", "(Ljava/lang/String;)Ljava/lang/Object;", 2, 2,
                        new int[] { 0x2a, 0xb4, main >> 8, main, 0x2b, 0xb8, new2 >> 8, new2, 0xb0 } );
        this.putMethod( 1, "NEW", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;", 3, 3,
                        new int[] { 0x2a, 0xb4, main >> 8, main, 0x2b, 0x2c, 0xb8, new3 >> 8, new3, 0xb0 } );
        // Flags 9 make djFactory public and static; its body is new, dup, invokespecial of that
        // constructor and areturn, with stack 2 and no locals.
        this.putMethod( 9, "djFactory", "()Ldorvario/djbinder/DynamicImplementation;", 2, 0,
                        new int[] { 0xbb, this.thisClass_ >> 8, this.thisClass_, 0x59, 0xb7, init >> 8, init, 0xb0 } );
        // Without init there are nine methods; when the class has no init(Object) of its own, an
        // empty one is added as the tenth.
        if( hasInit )
            return 9;
        this.putMethod( 1, "init", "(Ljava/lang/Object;)V", 0, 2, new int[] { 0xb1 } );
        return 10;
    }

    private void putu2( int value )
    {
        this.out_.write( value >> 8 );
        this.out_.write( value );
    }

    /**
     * JDK 17's javac writes an unqualified defineClass(...) in a loader subclass as a MethodRef on
     * the subclass itself; it is renamed to defineClass_ as parse() does for the loader classes.
     */
    private void renameDefineClass( int constants )
    {
        // The UTF-8 defineClass_ is added once, on the first match, and every renamed reference
        // shares it.
        int defineClass_ = 0;
        for( int j = 1; j < constants; j++ )
        {
            // The table is read anew on each pass, since the loop itself adds constants.
            byte[] table = this.ct_.tableByteCode();
            int k = this.ct_.index()[j];
            // A Long or Double takes two slots, so the next number is skipped.
            if( table[k] == 5 || table[k] == 6 ) // Long and Double take two numbers
                j++;
            else if( table[k] == 10 && getu2( table, k + 1 ) == this.thisClass_ )
            {
                // For a Methodref on this very class, its NameAndType is read to see whether the
                // method is named defineClass.
                int nameAndType = getu2( table, k + 3 );
                int n = this.ct_.index()[nameAndType];
                if( this.ct_.textOfUtf_8( getu2( table, n + 1 ) ).equals( "defineClass" ) )
                {
                    if( defineClass_ == 0 )
                        defineClass_ = this.ct_.addConstant( "defineClass_" );
                    // A new NameAndType with the new name and the old descriptor is made, and the
                    // Methodref's u2 three bytes past its tag is pointed at it.
                    int renamed = this.ct_.addConstant( (byte) 12, defineClass_, getu2( table, n + 3 ) );
                    this.ct_.replaceu2( this.ct_.pc( j ) + 3, renamed );
                }
            }
        }
    }

    /**
     * Rewrites the instructions of one method in place: a checkcast or instanceof of a DA_ class
     * calls its cast class, and a getstatic of Dj.object becomes aload_0, nop, nop.
     */
    private void rewriteCode( byte[] arr, int start, int length, boolean isStatic, String methodName ) throws ImpossibleBindingException
    {
        // da holds the DA_ Class constants, already pointed at the real names. dj is the Dj.object
        // Fieldref, and the check below ignores it when it is zero.
        int[] da = this.ct_.daClasses();
        int dj = this.ct_.indexOfDjObject();
        // Stepping by instruction length means operand bytes are never read as opcodes.
        for( int pc = start; pc < start + length; pc += instructionLength( arr, pc, start ) )
        {
            int op = arr[pc] & 0xff;
            // Only getstatic, checkcast and instanceof carry an index worth checking here; 0
            // stands for no index.
            int c = op == 0xb2 || op == 0xc0 || op == 0xc1 ? getu2( arr, pc + 1 ) : 0;
            if( op == 0xb2 && dj != 0 && c == dj ) // getstatic Dj.object
            {
                // A static method has no this to load, so the class cannot be bound.
                if( isStatic )
                    throw new ImpossibleBindingException( "Dj.object is used in the static method " + methodName );
                arr[pc] = 0x2a; // aload_0
                arr[pc + 1] = 0;
                // The two zeros are nops that keep the instruction three bytes long, so no later
                // offset moves.
                arr[pc + 2] = 0;
            }
            // getstatic is left out here because its index is a Fieldref, not a Class.
            for( int j = 0; op != 0xb2 && da != null && j < da.length; j++ )
                if( da[j] == c )
                {
                    String real = this.ct_.nameOfClass( c );
                    if( real.charAt( 0 ) == '[' ) // arrays aside
                        break;
                    // Both replacements keep the stack effect: one object goes in, and a reference
                    // of the real type or an int comes out. With DA_Greeter pointed at
                    // sample/Greeter, checkcast becomes invokestatic
                    // sample/Greeter$djcast.djCast(Ljava/lang/Object;)Lsample/Greeter;.
                    int ref = op == 0xc0
                        ? this.methodRef( real + "$djcast", "djCast", "(Ljava/lang/Object;)L" + real + ";" )
                        : this.methodRef( real + "$djcast", "djInstanceOf", "(Ljava/lang/Object;)Z" );
                    arr[pc] = (byte) 0xb8; // invokestatic
                    arr[pc + 1] = (byte)(ref >> 8);
                    arr[pc + 2] = (byte) ref;
                    break;
                }
        }
    }

    private int skipAttributes( int i )
    {
        // This walks from an attribute count at i to just past the last attribute, each attribute
        // being a six-byte header plus its length.
        int attributes = getu2( this.code_, i );
        i += 2;
        for( int a = 0; a < attributes; a++ )
            i += 6 + getu4( this.code_, i + 2 );
        return i;
    }

    /**
     * The kinds of rewrite chosen in the constructor.
     */
    private static final int NONE = 0;
    private static final int MAIN = 1;
    private static final int HELPER = 2;
    private static final String MANAGER = "dorvario/djbinder/Manager";
    private static final String IMPLEMENTATIONS = "[Ldorvario/djbinder/DynamicImplementation;";
    private static final String INDEX_TABLE = "Ljava/util/Hashtable;";
    private static final String DYNAMIC_OBJECT = "Ldorvario/djbinder/DynamicObject;";
    /**
     * These three hold the input until the constructor builds a new array, and stay as the input
     * when it returns early.
     */
    private byte[] code_;
    private int offset_;
    private int length_;
    private ConstantTable ct_;
    /**
     * The put helpers share this builder; it is set only after the DA_ return.
     */
    private ByteArrayOutputStream out_;
    /**
     * This class's pool index is used by the added Fieldrefs, by djFactory's constructor call and
     * by the defineClass scan.
     */
    private int thisClass_;
}
