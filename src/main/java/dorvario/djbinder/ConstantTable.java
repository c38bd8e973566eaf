/*
 * Keeps a class file's constant pool as a byte copy (table_) plus an index from constant number to
 * the offset of its tag byte in that copy. parse copies the pool from the class bytes and records
 * where certain names appear: Code, Exception, the three JDK class loader classes,
 * dorvario/djbinder/Dj, and simple names starting with DA_. If any of these were seen, a second
 * pass points method references on the loader classes at the filter classes, renames defineClass
 * to defineClass_, cleans NameAndType descriptors and collects the Dj and DA_ constants.
 * addConstant appends entries after the copied pool. Offsets given to replaceu2 and returned by pc
 * count from the start of the class bytes, that is, table_ offsets plus justBeforeConstantTable_.
 */
package dorvario.djbinder;

class ConstantTable
{
    /**
     * Both arrays stay null until parse runs, so parse must come before addConstant or any lookup.
     */
    ConstantTable()
    {
        this.tableSize_ = 0;
        this.table_ = null;
        this.indexSize_ = 0;
        this.index_ = null;
    }
    /**
     * Appends a tag plus one big-endian u2 operand, as used by Class or String entries, and
     * returns the new constant number; 3 bytes are reserved for tag and operand.
     */
    int addConstant( byte type, int param )
    {
        if( this.table_.length < this.tableSize_ + 3 )
            this.increaseSizeOfCode();
        if( this.index_.length < this.indexSize_ + 1 )
            this.increaseSizeOfIndex();
        // The start offset is recorded before the tag is written, so index_[n] points at the tag
        // byte.
        this.index_[this.indexSize_] = this.tableSize_;
        this.indexSize_++;

        this.table_[this.tableSize_] = type;
        this.tableSize_++;
        this.genu2( param );

        // returns the index of the new constant just created:
        return this.indexSize_ - 1;
    }
    /**
     * Two-operand form, as used by NameAndType or a reference entry: tag plus two u2 values, 5
     * bytes in all.
     */
    int addConstant( byte type, int param1, int param2 )
    {
        if( this.table_.length < this.tableSize_ + 5 )
            this.increaseSizeOfCode();
        if( this.index_.length < this.indexSize_ + 1 )
            this.increaseSizeOfIndex();
        this.index_[this.indexSize_] = this.tableSize_;
        this.indexSize_++;

        this.table_[this.tableSize_] = type;
        this.tableSize_++;
        this.genu2( param1 );
        this.genu2( param2 );

        // returns the index of the new constant just created:
        return this.indexSize_ - 1;
    }
    /**
     * Appends a UTF-8 entry laid out as tag 1, a u2 length and the bytes; for example
     * "defineClass_" has 12 bytes and takes 15 bytes of the table.
     */
    int addConstant( String utf8 )
    {
        byte[] bytes = utf8.getBytes(); // read back by new String( table_, ... ) in the same charset
        int l = bytes.length; // length of its UTF-8 representation, not of the string
        if( this.table_.length < this.tableSize_ + 1 + 2 + l )
            this.increaseSizeOfCode();
        if( this.index_.length < this.indexSize_ + 1 )
            this.increaseSizeOfIndex();
        this.index_[this.indexSize_] = this.tableSize_;
        this.indexSize_++;

        this.table_[this.tableSize_] = 1; // type UTF-8
        this.tableSize_++;
        this.genu2( l );
        System.arraycopy( bytes, 0, this.table_, this.tableSize_, l );
        this.tableSize_ += l;

        // returns the index of the new constant just created:
        return this.indexSize_ - 1;
    }

    /**
     * Same layout as the String form, but copies l bytes from arr starting at i as they are, with
     * no charset conversion.
     */
    int addConstant( byte[] arr, int i, int l )
    {
        if( this.table_.length < this.tableSize_ + 1 + 2 + l )
            this.increaseSizeOfCode();
        if( this.index_.length < this.indexSize_ + 1 )
            this.increaseSizeOfIndex();
        this.index_[this.indexSize_] = this.tableSize_;
        this.indexSize_++;

        this.table_[this.tableSize_] = 1; // type UTF-8
        this.tableSize_++;
        this.genu2( l );
        System.arraycopy( arr, i, this.table_, this.tableSize_, l );
        this.tableSize_ += l;

        // returns the index of the new constant just created:
        return this.indexSize_ - 1;
    }

    /**
     * Follows the FieldRef's class_index and checks that it is a Class entry; returns that
     * constant number, not an offset.
     */
    int classOfField( int FieldRef_const ) throws ClassFormatError
    {
        int i = index_[FieldRef_const]; // moves the index to the local array
        if( table_[i] != 9 ) // FieldRef
            throw new ClassFormatError( "Invalid constant kind" );
        int Class_const = getu2( table_, i + 1 );
        i = index_[Class_const]; // moves the index to the local array
        if( table_[i] != 7 ) // Class
            throw new ClassFormatError( "Invalid constant kind" );

        return Class_const;
    }

    /**
     * MethodRef counterpart of classOfField; an InterfaceMethodRef (tag 11) is rejected with
     * ClassFormatError.
     */
    int classOfMethod( int MethodRef_const ) throws ClassFormatError
    {
        int i = index_[MethodRef_const]; // moves the index to the local array
        if( table_[i] != 10 ) // MethodRef
            throw new ClassFormatError( "Invalid constant kind" );
        int Class_const = getu2( table_, i + 1 );
        i = index_[Class_const]; // moves the index to the local array
        if( table_[i] != 7 ) // Class
            throw new ClassFormatError( "Invalid constant kind" );

        return Class_const;
    }

    /**
     * Numbers of the Class constants whose simple name starts with DA_, in pool order; null when
     * none were found or the second pass did not run.
     */
    int[] daClasses()
    {
        return this.daClasses_;
    }

    /**
     * Maps a Class constant that names one of three JDK loader classes to a Class constant for its
     * filter counterpart, creating that constant on first use and reusing it afterwards; any other
     * class number is returned as given. The length test comes first, so equals runs only on
     * likely matches.
     */
    int filterClassIndex( int classRef )
    {
        // A set of parallel MethodRef indexes requires an only string index for the name:
        String classname = this.nameOfClass( classRef );
        int length = classname.length();
        if( length == 21 && classname.equals( "java/lang/ClassLoader" ) )
        {
            // Constant number 0 is unused in a class file pool, so 0 serves as "not yet created".
            if( this.dorvario_djbinder_ClassLoaderIndex_ == 0 )
            {
                // The Class entry is given nextFree + 1 because its name is the very next constant
                // added; for example, with 40 constants the Class becomes #40 and points at UTF-8
                // #41.
                int nextFree = this.indexSize_;
                this.addConstant( (byte) 7, nextFree + 1 ); // we're creating 2 entries
                this.addConstant( "dorvario/djbinder/ClassLoaderFilter" );
                this.dorvario_djbinder_ClassLoaderIndex_ = nextFree;
            }
            return this.dorvario_djbinder_ClassLoaderIndex_;
            // this way the repetition of the class name (as a constant) is greatly minimized
        }
        else if( length == 31 && classname.equals( "java/security/SecureClassLoader" ) )
        {
            if( this.dorvario_djbinder_SecureClassLoaderIndex_ == 0 )
            {
                int nextFree = this.indexSize_;
                this.addConstant( (byte) 7, nextFree + 1 ); // we're creating 2 entries
                this.addConstant( "dorvario/djbinder/SecureClassLoaderFilter" );
                this.dorvario_djbinder_SecureClassLoaderIndex_ = nextFree;
            }
            return this.dorvario_djbinder_SecureClassLoaderIndex_;
            // this way the repetition of the class name (as a constant) is greatly minimized
        }
        else if( length == 23 && classname.equals( "java/net/URLClassLoader" ) )
        {
            if( this.dorvario_djbinder_URLClassLoaderIndex_ == 0 )
            {
                int nextFree = this.indexSize_;
                this.addConstant( (byte) 7, nextFree + 1 ); // we're creating 2 entries
                this.addConstant( "dorvario/djbinder/URLClassLoaderFilter" );
                this.dorvario_djbinder_URLClassLoaderIndex_ = nextFree;
            }
            return this.dorvario_djbinder_URLClassLoaderIndex_;
            // this way the repetition of the class name (as a constant) is greatly minimized
        }

        return classRef; // no filtering was required
    }

    /**
     * Writes an unsigned big-endian u2; for example, 300 is stored as 1 and 44.
     */
    private void genu2( long par )
    {
        if( this.table_.length < this.tableSize_ + 2 )
            this.increaseSizeOfCode();
        this.table_[this.tableSize_] = (byte)(par / 256);
        this.table_[this.tableSize_ + 1] = (byte)(par % 256);

        this.tableSize_ += 2;
    }

    /**
     * Java bytes are signed, so negative values get 256 added; for example, bytes 0x01 and 0xC8
     * (-56) give 256 + 200 = 456.
     */
    private int getu2( byte[] arr, int i )
    {
        return 256 * (arr[i] < 0 ? arr[i] + 256 : arr[i]) +
               (arr[i + 1] < 0 ? arr[i + 1] + 256 : arr[i + 1]);
    }

    /**
     * Grows by a fixed 4096 bytes and copies the whole old array.
     */
    private void increaseSizeOfCode()
    {
        byte[] cpy = this.table_;
        this.table_ = new byte[this.table_.length + 4096]; // grows by 4K
        System.arraycopy( cpy, 0, this.table_, 0, cpy.length );
    }

    /**
     * The index grows 50 slots at a time; its length can exceed numberOfConstants().
     */
    private void increaseSizeOfIndex()
    {
        int[] cpy = this.index_;
        this.index_ = new int[this.index_.length + 50];
        System.arraycopy( cpy, 0, this.index_, 0, cpy.length );
    }
    /**
     * Returns the live array, not a copy; entries past numberOfConstants() are meaningless.
     */
    int[] index()
    {
        return this.index_;
    }
    int indexOfCode()
    {
        return this.codeIndex_;
    }
    int indexOfDj()
    {
        return this.DjIndex_;
    }
    int indexOfDjObject()
    {
        return this.DjObjectIndex_;
    }
    int indexOfException()
    {
        return this.exceptionIndex_;
    }
    /**
     * Follows Class to its name_index and then reads the UTF-8 text, with the length at +1 and the
     * text at +3 past the tag, decoded in the platform default charset.
     */
    String nameOfClass( int Class_const ) throws ClassFormatError
    {
        int i = index_[Class_const]; // moves the index to the local array
        if( table_[i] != 7 ) // Class
            throw new ClassFormatError( "Invalid constant kind" );
        i = index_[getu2( table_, i + 1 )]; // moves the index to the local array
        if( table_[i] != 1 ) // UTF-8
            throw new ClassFormatError( "Invalid constant kind" );
        return new String( table_, i + 3, getu2( table_, i + 1 ) );
    }
    int numberOfConstants()
    {
        return this.indexSize_;
    }
    /**
     * i is the offset of constant_pool_count in code; the return value is the offset just past the
     * pool. Slot 0 is unused in a class file pool, hence the loop starts at 1.
     */
    int parse( byte[] code, int i ) throws ClassFormatError
    {
        int defineClassUtf8 = 0;
        this.indexSize_ = this.getu2( code, i );
        i += 2;
        this.justBeforeConstantTable_ = i; // used later by pc()
        this.index_ = new int[this.indexSize_];
        for( int j = 1; j < this.indexSize_; j++ )
        {
            // For the slot after a Long or Double, parseConstantEntry consumes nothing, so that
            // empty slot gets the same offset as the entry that follows it.
            this.index_[j] = i - this.justBeforeConstantTable_;
            i = this.parseConstantEntry( code, i, j );
        }

        // The copy is sized exactly to the pool, so the first addConstant always grows it.
        this.table_ = new byte[i - this.justBeforeConstantTable_];
        this.tableSize_ = i - this.justBeforeConstantTable_;
        System.arraycopy( code, this.justBeforeConstantTable_, this.table_, 0, this.tableSize_ );

        // The second pass runs only if the first pass saw a loader name, the Dj name or a DA_
        // name; otherwise the copied pool is left as it is.
        if( this.classLoaderUtf8Index_ != 0 ||
            this.securedClassLoaderUtf8Index_ != 0 ||
            this.urlClassLoaderUtf8Index_ != 0 ||
            this.DjClassUtf8Index_ != 0 ||
            this.dynamicAccessFlag_ )
        {
            int j = 1;
            for(; j < this.indexSize_; j++ )
            {
                int k = this.index_[j];
                if( this.table_[k] == 10 ) // MethodRef
                {
                    // c is the reference's class_index, and c_utf_i is that Class's name_index,
                    // compared against the UTF-8 numbers recorded during the first pass.
                    int c = getu2( this.table_, k + 1 );
                    int c_utf_i = getu2( this.table_, this.index_[c] + 1 );
                    if( c_utf_i == this.classLoaderUtf8Index_
                        ||
                        c_utf_i == this.securedClassLoaderUtf8Index_
                        ||
                        c_utf_i == this.urlClassLoaderUtf8Index_ )
                    {
                        int nameAndType = this.index_[getu2( this.table_, k + 3 )];
                        int methodName = this.index_[getu2( this.table_, nameAndType + 1 )];
                        int methodDescriptor = this.index_[getu2( this.table_, nameAndType + 3 )];
                        // For defineClass, both the reference's class and its NameAndType's
                        // name_index change, and one shared "defineClass_" UTF-8 is added at most
                        // once per parse. For findClass, <init>, addURL and newInstance only the
                        // class is redirected, so the method name stays the same.
                        if( getu2( this.table_, methodName + 1 ) == 11 &&
                            new String( this.table_, methodName + 3, 11 ).equals( "defineClass" ) )
                        {
                            if( defineClassUtf8 == 0 )
                                defineClassUtf8 = this.addConstant( "defineClass_" );
                            // k + 1 is the class_index field; replaceu2 expects class-byte
                            // offsets, hence the added base.
                            this.replaceu2( k + 1 + this.justBeforeConstantTable_,
                                            this.filterClassIndex( c ) );
                            this.replaceu2( nameAndType + 1 + this.justBeforeConstantTable_,
                                            defineClassUtf8 );
                        }
                        else if( (getu2( this.table_, methodName + 1 ) == 9 &&
                                  new String( this.table_, methodName + 3, 9 ).equals( "findClass" ))
                                 ||
                                 (getu2( this.table_, methodName + 1 ) == 6 &&
                                  new String( this.table_, methodName + 3, 6 ).equals( "<init>" ))
                                 ||
                                 (getu2( this.table_, methodName + 1 ) == 6 &&
                                  new String( this.table_, methodName + 3, 6 ).equals( "addURL" ))
                                 ||
                                 (getu2( this.table_, methodName + 1 ) == 11 &&
                                  new String( this.table_, methodName + 3, 11 ).equals( "newInstance" )) )
                            this.replaceu2( k + 1 + this.justBeforeConstantTable_,
                                            this.filterClassIndex( c ) );
                    }
                }
                else if( this.table_[k] == 9 ) // FieldRef, for Dj.object
                {
                    // Any FieldRef whose class names Dj is recorded, without checking the field
                    // name; a later match overwrites an earlier one.
                    int c = getu2( this.table_, k + 1 );
                    int c_utf_i = getu2( this.table_, this.index_[c] + 1 );
                    if( c_utf_i == this.DjClassUtf8Index_ )
                        this.DjObjectIndex_ = j;
                }
                else if( this.table_[k] == 12 ) // NameAndType, for the Dj classes
                {
                    // k + 3 is the descriptor_index. A non-null cleaned descriptor is appended as
                    // a new UTF-8 and the NameAndType is pointed at it, while the old UTF-8 stays
                    // in place.
                    int utf8 = this.index_[getu2( this.table_, k + 3 )];
                    String utf8Str = new String( this.table_, utf8 + 3, getu2( this.table_, utf8 + 1 ) );
                    String cleanUtf8 = DynamicMaker.cleanDescriptor( utf8Str );
                    if( cleanUtf8 != null )
                        this.replaceu2( k + 3 + this.justBeforeConstantTable_,
                                        this.addConstant( cleanUtf8 ) );
                }
                else if( this.table_[k] == 7 ) // Class, for the Dj classes and the DA_* classes
                {
                    // The Class that names Dj becomes DjIndex_. For other classes, the text after
                    // the last '/' is tested for DA_; for example, "a/b/DA_X" is tested from
                    // offset 4, and a name with no '/' is tested from offset 0.
                    if( getu2( this.table_, k + 1 ) == this.DjClassUtf8Index_ )
                        this.DjIndex_ = j;
                    else
                    {
                        String className = this.nameOfClass( j );
                        if( className.regionMatches( className.lastIndexOf( '/' ) + 1, "DA_", 0, 3 ) )
                        {
                            // daClasses_ grows by one element per match, copying the earlier
                            // entries.
                            if( this.daClasses_ != null )
                            {
                                int[] cpy = this.daClasses_;
                                this.daClasses_ = new int[cpy.length + 1];
                                System.arraycopy( cpy, 0, this.daClasses_, 0, cpy.length );
                                cpy = null;
                            }
                            else
                                this.daClasses_ = new int[1];
                            this.daClasses_[this.daClasses_.length - 1] = j;
                        }
                    }
                }
                else if( this.table_[k] == 5 || this.table_[k] == 6 ) // Long, Double
                    j++; // the second constant number has no entry of its own
            }
        }

        // The caller continues reading the class bytes from here.
        return i;
    }
    /**
     * Reads the tag at i and returns the offset after the entry, recording the constant numbers of
     * the UTF-8 texts that parse needs.
     */
    private int parseConstantEntry( byte[] arr, int i, int entryNo ) throws ClassFormatError
    {
        // The flag persists between calls, so the call for the slot after a Long or Double
        // consumes no bytes and clears it.
        if( lastEntryWasALongOrADouble )
        {
            lastEntryWasALongOrADouble = false;
            return i;
        }
        byte type = arr[i++]; // advances 'i' here
        int param;
        String s = null;
        switch( type )
        {
            case 1: // UTF-8
                // performance trick to keep fast the parsing of DjClasses -
                // no additional parsing if the pattern of the entry is not found
                param = getu2( arr, i );
                // i points at the u2 length and the text starts at i + 2, so arr[i + 12] is
                // character 10 of "java/lang/ClassLoader" ('C') and arr[i + 22] is its last
                // character ('r'); a String is built only when both match.
                if( param == 21 && ( arr[i + 12] == 'C' && arr[i + 22] == 'r' ) )
                {
                    s = new String( arr, i + 2, param );
                    if( s.equals( "java/lang/ClassLoader" ) )
                        this.classLoaderUtf8Index_ = entryNo;
                }
                // arr[i + 16] is character 14 of "java/security/SecureClassLoader" ('S') and arr[i
                // + 32] is its last character.
                if( param == 31 && ( arr[i + 16] == 'S' && arr[i + 32] == 'r' ) )
                {
                    s = new String( arr, i + 2, param );
                    if( s.equals( "java/security/SecureClassLoader" ) )
                        this.securedClassLoaderUtf8Index_ = entryNo;
                }
                // arr[i + 11] is character 9 of "java/net/URLClassLoader" ('U') and arr[i + 24] is
                // its last character.
                if( param == 23 && ( arr[i + 11] == 'U' && arr[i + 24] == 'r' ) )
                {
                    s = new String( arr, i + 2, param );
                    if( s.equals( "java/net/URLClassLoader" ) )
                        this.urlClassLoaderUtf8Index_ = entryNo;
                }
                if( param == 4 ) // 4 == Code.length
                {
                    s = new String( arr, i + 2, param );
                    if( s.equals( "Code" ) )
                        this.codeIndex_ = entryNo;
                }
                if( param == 9 ) // 9 == Exception.length
                {
                    s = new String( arr, i + 2, param );
                    if( s.equals( "Exception" ) )
                        this.exceptionIndex_ = entryNo;
                }
                if( param == 20 ) // 20 == dorvario/djbinder/Dj.length
                {
                    s = new String( arr, i + 2, param );
                    if( s.equals( "dorvario/djbinder/Dj" ) )
                        this.DjClassUtf8Index_ = entryNo;
                }
                // Any UTF-8 text counts here, not only class names; the flag only decides whether
                // parse runs its second pass, and stops further checks once set.
                if( !this.dynamicAccessFlag_ &&
                    param > 3 ) // does the simple name start with "DA_"?
                {
                    // A string already built by one of the checks above is reused.
                    if( s == null )
                        s = new String( arr, i + 2, param );

                    if( s.regionMatches( s.lastIndexOf( '/' ) + 1, "DA_", 0, 3 ) )
                    {
                        this.dynamicAccessFlag_ = true;
                    }
                }
                // Skips the u2 length and the text.
                i = i + 2 + param;
                break;
            case 3: // Integer
            case 4: // Float
                i += 4; // 4-byte constant
                break;
            case 6: // Double
            case 5: // Long
                i += 8; // 8-byte constant
                // Makes the next call consume nothing, matching the unused pool slot that follows.
                lastEntryWasALongOrADouble = true;
                break;
            case 7: // Class
            case 8: // String
            case 16: // MethodType
            case 19: // Module
            case 20: // Package
                i += 2; // 2-byte constant
                break;
            case 9:  // FieldRef
            case 10: // MethodRef
            case 11: // InterfaceMethodRef
            case 12: // NameAndType
            case 17: // Dynamic
            case 18: // InvokeDynamic
                i += 4; // 4-byte constant
                break;
            case 15: // MethodHandle
                i += 3; // 3-byte constant
                break;
            default:
                // Any unknown tag aborts parsing, since the size of that entry cannot be known.
                throw new ClassFormatError( "Invalid constant kind" );
        }
        return i;
    }
    /**
     * Converts a constant number to the offset of its tag in the original class bytes.
     */
    int pc( int con )
    {
        return this.index_[con] + this.justBeforeConstantTable_;
    }
    /**
     * i counts from the start of the class bytes; the value is stored big-endian, split like
     * genu2.
     */
    void replaceu2( int i, int param )
    {
        this.table_[i - this.justBeforeConstantTable_] = (byte)(param / 256);
        this.table_[i - this.justBeforeConstantTable_ + 1] = (byte)(param % 256);
    }
    void setIndexOfCode( int i )
    {
        this.codeIndex_ = i;
    }
    void setIndexOfException( int i )
    {
        this.exceptionIndex_ = i;
    }
    /**
     * Returns the live array; only the first tableSize() bytes are pool data.
     */
    byte[] tableByteCode()
    {
        return this.table_;
    }
    int tableSize()
    {
        return this.tableSize_;
    }
    /**
     * Follows String to its string_index and then reads the UTF-8 text.
     */
    String textOfString( int String_const ) throws ClassFormatError
    {
        int i = index_[String_const]; // moves the index to the local array
        if( table_[i] != 8 ) // String
            throw new ClassFormatError( "Invalid constant kind" );
        i = index_[getu2( table_, i + 1 )]; // moves the index to the local array
        if( table_[i] != 1 ) // UTF-8
            throw new ClassFormatError( "Invalid constant kind" );
        return new String( table_, i + 3, getu2( table_, i + 1 ) );
    }
    String textOfUtf_8( int UTF_8_const ) throws ClassFormatError
    {
        int i = index_[UTF_8_const]; // moves the index to the local array
        if( table_[i] != 1 ) // UTF-8
            throw new ClassFormatError( "Invalid constant kind" );
        return new String( table_, i + 3, getu2( table_, i + 1 ) );
    }
    /**
     * Constant number to the offset of its tag in table_; slot 0 is unused.
     */
    private int[] index_;
    private int indexSize_;
    boolean lastEntryWasALongOrADouble = false;
    private byte[] table_;
    private int tableSize_;
    /**
     * Offset in the class bytes of the first pool entry's tag, just past constant_pool_count.
     */
    private int justBeforeConstantTable_;
    /**
     * This and the following indexes use 0 for "not found", since slot 0 is never a real constant.
     */
    private int codeIndex_ = 0;
    private int exceptionIndex_ = 0;
    private int DjClassUtf8Index_ = 0;
    private int DjObjectIndex_ = 0;
    private int DjIndex_ = 0;
    private int[] daClasses_ = null;
    private int classLoaderUtf8Index_ = 0;
    private int securedClassLoaderUtf8Index_ = 0;
    private int urlClassLoaderUtf8Index_ = 0;
    /**
     * Set once any UTF-8 simple name starting with DA_ is seen; it alone can trigger the second
     * pass.
     */
    private boolean dynamicAccessFlag_ = false;
    /**
     * Numbers of the Class constants for the filter classes, created lazily by filterClassIndex; 0
     * until then.
     */
    private int dorvario_djbinder_ClassLoaderIndex_ = 0;
    private int dorvario_djbinder_SecureClassLoaderIndex_ = 0;
    private int dorvario_djbinder_URLClassLoaderIndex_ = 0;
}
