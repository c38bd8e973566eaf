/*
 * The sample applications run through Start.main, and their output is captured and compared.
 * VirtualType, DynamicMaker, ConstantTable and Manager are also called directly for the rules
 * beneath that output. Several tests load samples through the static Start.loader_ instead. The
 * loader test compiles a class at run time into a temporary folder.
 */
package dorvario.djbinder;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dynamic casts, helpers, Dj.object, virtual types and application loaders, through sample
 * classes that Start loads, and the rules they rest on.
 */
public class BinderTest
{
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    @Test
    public void castsAndInstanceOfThroughDaTypes()
    {
        // One contains call fixes the order of the middle lines, and endsWith fixes the last two
        // lines.
        String out = Captured.start( "sample.Main", "Ada" );
        assertTrue( out, out.contains( "instanceof: true\ncast: Hello world, from Ada\nsame helper: true\n" ) );
        assertTrue( out, out.endsWith( "no helper: false\nCannot cast sample.Main into sample.Greeter\n" ) );
    }

    @Test( timeout = 10000 )
    public void aHelperWhoseInitFailedIsMadeAgain()
    {
        // Shy's helper throws in init on its first try, so the output shows that failure followed
        // by a greeting from a helper made again. The test fails if it runs past ten seconds.
        assertEquals( "first init failed\nHello world, at last\n", Captured.start( "sample.Shy" ) );
    }

    @Test
    public void djObjectMakesNewHelpers()
    {
        String out = Captured.start( "sample.Main", "Ada" );
        // The two greetings joined by a slash come from helpers made through Dj.object.NEW.
        assertTrue( out, out.contains( "NEW: Hello world, from Ada / Welcome world, from Ada true\n" ) );
    }

    @Test
    public void anObjectAndItsHelpersAreOne()
    {
        assertTrue( Captured.start( "sample.Main", "Ada" ).contains( "djEqual: true false\n" ) );
    }

    @Test
    public void virtualTypes() throws Exception
    {
        // Leaf is created under root with a bare name and takes root's package. find accepts only
        // the full name, and creating it again with the same supertype returns the same object.
        VirtualType root = VirtualType.create( "test.Root", BinderTest.class );
        VirtualType leaf = VirtualType.create( "Leaf", root );
        assertEquals( "test.Leaf", leaf.getName() );
        assertSame( root, leaf.getSupertype() );
        assertEquals( "dorvario.djbinder.BinderTest", root.getSupertype().getName() );
        assertSame( leaf, VirtualType.find( "test.Leaf" ) );
        assertNull( VirtualType.find( "Leaf" ) );
        assertSame( leaf, VirtualType.create( "test.Leaf", root ) );
        // Each invalid call is checked for both its exception type and its exact message.
        assertInvalid( "Super type is null", () -> VirtualType.create( "test.X", (VirtualType) null ) );
        assertInvalid( "Real type is null", () -> VirtualType.create( "test.X", (Class) null ) );
        assertInvalid( "Virtual type already exists with a different super type", () -> VirtualType.create( "test.Leaf", leaf ) );
        assertInvalid( "Virtual type already exists with a different real type", () -> VirtualType.create( "test.Leaf", String.class ) );

        // Robot's output goes through DI_Android__Greeter, whose greet adds the Beep prefix.
        assertEquals( "Beep world\nBeep world\nno helper\n", Captured.start( "sample.Robot" ) );
    }

    @Test
    public void classesOfApplicationLoadersAreRewritten() throws Exception
    {
        // Guest is compiled at run time against the test class path, so its bytes come from the
        // running JDK's javac; run returns 0 on success.
        File dir = this.tmp_.newFolder();
        File source = new File( dir, "Guest.java" );
        Files.writeString( source.toPath(),
            "package sample;\n" +
            "public class Guest extends Person implements java.util.concurrent.Callable {\n" +
            "    public Guest() { super( \"guest\" ); }\n" +
            "    public Object call() throws Exception {\n" +
            "        Object o = this;\n" +
            "        return ((DA_Greeter) o).greet( \"world\" ) + \" / \" +\n" +
            "               ((Greeter) dorvario.djbinder.Dj.object.NEW( \"sample.Greeter\", \"Hi\" )).greet( \"world\" );\n" +
            "    }\n" +
            "}\n" );
        assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-nowarn", "-d", dir.getPath(),
                                                                  "-cp", System.getProperty( "java.class.path" ), source.getPath() ) );

        // The output has one line per filter class: the DA_Greeter cast, then a helper made by
        // Dj.object.NEW with Hi as its parameter.
        assertEquals( "dorvario.djbinder.ClassLoaderFilter: Hello world, from guest / Hi world, from guest\n" +
                      "dorvario.djbinder.URLClassLoaderFilter: Hello world, from guest / Hi world, from guest\n",
                      Captured.start( "sample.LoaderMain", dir.getPath(), "sample.Guest" ) );
    }

    @Test
    public void cleanDescriptorDropsDaFromSimpleNames()
    {
        // A name without a package is cleaned too. DA in a package name, or inside a simple name,
        // matches nothing, which gives null.
        assertEquals( "(Lp/X;[Lq/Y;I)Lp/X;", DynamicMaker.cleanDescriptor( "(Lp/DA_X;[Lq/DA_Y;I)Lp/DA_X;" ) );
        assertEquals( "(LX;Lp/DA/Z;)V", DynamicMaker.cleanDescriptor( "(LDA_X;Lp/DA/Z;)V" ) );
        assertNull( DynamicMaker.cleanDescriptor( "(Lp/DA/X;Lp/XDA_Y;J)V" ) );
    }

    @Test
    public void longAndDoubleTakeTwoConstantNumbers()
    {
        // #1 UTF-8 p/DA_X, #2 Long, #4 Class #1, #5 Double: the pool ends with a second number
        byte[] pool = { 0, 7, 1, 0, 6, 'p', '/', 'D', 'A', '_', 'X', 5, 0, 0, 0, 0, 0, 0, 0, 1,
                        7, 0, 1, 6, 0, 0, 0, 0, 0, 0, 0, 2 };
        ConstantTable table = new ConstantTable();
        // parse returns the offset past the pool, here the whole array, and lists only the Class
        // constant as a DA_ class.
        assertEquals( pool.length, table.parse( pool, 0 ) );
        assertArrayEquals( new int[] { 4 }, table.daClasses() );
    }

    @Test
    public void unchangedBytesComeBackAsTheyCame() throws Exception
    {
        byte[] greeter = withOffset( "sample/Greeter.class" );
        // Greeter needs no change, so the very same array, offset and length come back.
        DynamicMaker same = new DynamicMaker( greeter, 3, greeter.length - 3, Start.loader_ );
        assertSame( greeter, same.getBytes() );
        assertEquals( 3, same.getOffset() );
        assertEquals( greeter.length - 3, same.getLength() );

        byte[] person = withOffset( "sample/Person.class" );
        DynamicMaker rewritten = new DynamicMaker( person, 3, person.length - 3, Start.loader_ );
        // Person is rebuilt, so its offset points at the first magic byte of a new, longer class.
        assertEquals( (byte) 0xCA, rewritten.getBytes()[rewritten.getOffset()] );
        assertTrue( rewritten.getLength() > person.length - 3 );
    }

    @Test
    public void managerNewErrors() throws Exception
    {
        // A Person made through the binder loader is a DynamicObject, which Manager.NEW takes as
        // its first argument.
        DynamicObject ada = (DynamicObject) Start.loader_.loadClass( "sample.Person" )
                                                          .getConstructor( String.class ).newInstance( "Ada" );
        // Each failure must be a ClassNotFoundException with its exact message.
        assertNotFound( "Class name is null", () -> Manager.NEW( ada, null ) );
        assertNotFound( "Impossible to find sample.Nothing for object sample.Person (1)", () -> Manager.NEW( ada, "sample.Nothing" ) );
        assertNotFound( "Impossible to find java.lang.Runnable for object sample.Person (2)", () -> Manager.NEW( ada, "java.lang.Runnable" ) );
        assertNotFound( "Impossible to create its own class (sample.Person) (3)", () -> Manager.NEW( ada, "sample.Person" ) );
    }

    /**
     * A compiled class is read from the test class path and shifted three bytes, so the offset is
     * exercised.
     */
    private static byte[] withOffset( String resource ) throws Exception
    {
        try( InputStream in = BinderTest.class.getClassLoader().getResourceAsStream( resource ) )
        {
            byte[] b = in.readAllBytes();
            byte[] shifted = new byte[b.length + 3];
            System.arraycopy( b, 0, shifted, 3, b.length );
            return shifted;
        }
    }

    /**
     * body::run serves as the executable, so any throwing lambda can be checked.
     */
    private static void assertInvalid( String message, Captured.Body body )
    {
        assertEquals( message, assertThrows( InvalidVirtualTypeException.class, body::run ).getMessage() );
    }

    /**
     * As for assertInvalid, the message must match exactly.
     */
    private static void assertNotFound( String message, Captured.Body body )
    {
        assertEquals( message, assertThrows( ClassNotFoundException.class, body::run ).getMessage() );
    }
}
