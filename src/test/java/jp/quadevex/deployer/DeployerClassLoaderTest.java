/*
 * Tests DeployerClassLoader against classes compiled while the test runs. setUp writes two tiny
 * sources, A and B, whose toString returns their own name, and compiles them with the system Java
 * compiler. It puts A.class and a text resource in a class folder and B.class inside a jar two
 * directories below a jar folder. Each test builds a fresh loader over those two roots. The tests
 * check loading from both roots, that dispose makes the loader refuse further loads, and that
 * dispose with a tiny timeout fails while an instance is still reachable.
 */
package jp.quadevex.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 配置プログラム用クラスローダーのテストです。
 *
 */
public class DeployerClassLoaderTest {

    /**
     * TemporaryFolder deletes its contents after each test, so setUp rebuilds the whole fixture
     * for every test.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private File _classDir;
    private File _jarDir;

    /**
     * クラスAをクラスディレクトリに、クラスBを2階層下のJarファイルに用意します。
     *
     * @throws IOException IOエラーが発生しました。
     */
    @Before
    public void setUp() throws IOException {

        File src = _temp.newFolder("src");
        _classDir = _temp.newFolder("classes");
        _jarDir = _temp.newFolder("jars");
        File outDir = _temp.newFolder("out");
        for (String name : new String[] {"A", "B"}) {
            Files.write(new File(src, name + ".java").toPath(), ("public class " + name
                + " { public String toString() { return \"" + name + "\"; } }")
                .getBytes(StandardCharsets.UTF_8));
        }
        // getSystemJavaCompiler returns null on a runtime without a compiler, and the test then
        // fails here; the null streams mean the standard streams are used, and a result of 0 means
        // success.
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
            outDir.getPath(), new File(src, "A.java").getPath(), new File(src, "B.java").getPath());
        assertEquals(0, result);

        // Only A goes into the class folder, so B can be found only through the jar.
        Files.copy(new File(outDir, "A.class").toPath(), new File(_classDir, "A.class").toPath());
        Files.write(new File(_classDir, "res.txt").toPath(), "r".getBytes(StandardCharsets.UTF_8));

        // The upper-case .JAR name two levels deep means loadsFromClassFolderAndNestedJar passes
        // only if the loader finds jars below its root regardless of that case and depth.
        File jar = new File(_jarDir, "one/two/lib.JAR");
        jar.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        try {
            out.putNextEntry(new ZipEntry("B.class"));
            out.write(Files.readAllBytes(new File(outDir, "B.class").toPath()));
            out.closeEntry();
        } finally {
            out.close();
        }
    }

    @Test
    public void loadsFromClassFolderAndNestedJar() throws Exception {

        DeployerClassLoader loader = newLoader();

        Class<?> a = loader.loadClass("A");
        Class<?> b = loader.loadClass("B");
        assertEquals("A", a.getDeclaredConstructor().newInstance().toString());
        assertEquals("B", b.getDeclaredConstructor().newInstance().toString());
        // Both classes come from one loader, even though one is read from a folder and the other
        // from a jar.
        assertSame(a.getClassLoader(), b.getClassLoader());
        assertNotNull(loader.getResource("res.txt"));
    }

    @Test
    public void disposeUnloadsClasses() throws Exception {

        DeployerClassLoader loader = newLoader();
        loadInstance(loader);

        // The test keeps no reference to the instance, so collection can let the classes unload
        // within the timeout and dispose returns normally.
        loader.dispose(10000);

        try {
            loader.loadClass("A");
            fail("ClassLoaderUnloadedException expected");
        } catch (ClassLoaderUnloadedException e) {
            // expected
        }
    }

    @Test
    public void disposeFailsWhileInstanceIsHeld() throws Exception {

        DeployerClassLoader loader = newLoader();
        // This reference keeps a B instance alive, so the loader's classes cannot unload.
        Object instance = loadInstance(loader);

        try {
            // A timeout of 1 leaves no time for an unload, which cannot happen anyway while the
            // instance is held.
            loader.dispose(1);
            fail("ClassLoaderUnloadFailException expected");
        } catch (ClassLoaderUnloadFailException e) {
            // expected
        }
        // Keeps the instance strongly reachable until after dispose; without it the runtime could
        // treat the variable as dead early, and the test would pass or fail by chance.
        Reference.reachabilityFence(instance);
    }

    private DeployerClassLoader newLoader() throws IOException {

        return new DeployerClassLoader(new File[] {_classDir}, new File[] {_jarDir});
    }

    /**
     * Loads B, the class that only the jar holds.
     */
    private static Object loadInstance(DeployerClassLoader loader) throws Exception {

        return loader.loadClass("B").getDeclaredConstructor().newInstance();
    }
}
