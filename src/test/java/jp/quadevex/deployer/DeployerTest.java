/*
 * Exercises Deployer end to end on temporary deploy and work directories. Each test writes zip
 * archives with writeZip, runs monitor one or more times, then checks the extracted tree and the
 * event strings that a Recorder listener has collected. Together the tests show that an archive is
 * extracted to a directory of the same relative path and name under the work directory, and that a
 * changed archive is fully undeployed before it is deployed again. They also show that undeploy
 * removes parent directories left empty, and how unsafe entries, removed listeners, vanished
 * archives and invalid constructor arguments are handled.
 */
package jp.quadevex.deployer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 配置プログラムのテストです。
 *
 */
public class DeployerTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private File _deployDir;
    private File _workDir;
    private Deployer _deployer;
    /**
     * JUnit creates a new test object for each test, so this list starts empty in every test.
     */
    private Recorder _recorder = new Recorder();

    @Before
    public void setUp() throws IOException {

        _deployDir = _temp.newFolder("deploy");
        _workDir = _temp.newFolder("work");
        _deployer = new Deployer(_deployDir, Pattern.compile(".*\\.zip"), _workDir);
        _deployer.addListener(_recorder);
    }

    @Test
    public void deploysArchiveUnderItsRelativePath() throws Exception {

        // Arguments come in name and content pairs; "sub/" with null content is a directory entry,
        // and the expected events show that it produces no deployFile event.
        File archive = writeZip("nested/app.zip", "a.txt", "alpha", "sub/", null, "sub/b.txt", "beta",
            "lib/c.txt", "gamma");
        // This file does not match .*\.zip, so it must be neither extracted nor reported.
        Files.write(new File(_deployDir, "ignored.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));

        _deployer.monitor();

        // The destination directory keeps the archive's own name, ".zip" included, under the same
        // relative path, here work/nested/app.zip.
        File dest = new File(_workDir, "nested/app.zip");
        assertEquals("alpha", read(new File(dest, "a.txt")));
        assertEquals("beta", read(new File(dest, "sub/b.txt")));
        assertEquals("gamma", read(new File(dest, "lib/c.txt")));
        // The work directory holds only "nested", which shows ignored.txt was not copied.
        assertArrayEquals(new String[] {"nested"}, _workDir.list());
        assertEquals(Arrays.asList(
            "deployStart " + archive,
            "deployFile " + archive + " " + dest + " " + new File(dest, "a.txt"),
            "deployFile " + archive + " " + dest + " " + new File(dest, "sub/b.txt"),
            "deployFile " + archive + " " + dest + " " + new File(dest, "lib/c.txt"),
            "deployEnd " + archive + " " + dest), _recorder.events);
    }

    @Test
    public void redeploysChangedArchive() throws Exception {

        writeZip("app.zip", "old.txt", "old");
        _deployer.monitor();
        // Clearing here leaves only the events caused by the change below.
        _recorder.events.clear();

        // Rewriting the archive with different entries and a longer content also changes the
        // file's size.
        File archive = writeZip("app.zip", "new.txt", "new and longer");
        _deployer.monitor();

        File dest = new File(_workDir, "app.zip");
        // old.txt being gone shows the old tree is removed before extraction, not merged with the
        // new one.
        assertFalse(new File(dest, "old.txt").exists());
        assertEquals("new and longer", read(new File(dest, "new.txt")));
        assertEquals(Arrays.asList(
            "undeployStart " + archive + " " + dest,
            "undeployEnd " + archive,
            "deployStart " + archive,
            "deployFile " + archive + " " + dest + " " + new File(dest, "new.txt"),
            "deployEnd " + archive + " " + dest), _recorder.events);
    }

    @Test
    public void undeployRemovesTreeAndEmptyParents() throws Exception {

        File archive = writeZip("a/b/app.zip", "a.txt", "alpha");
        _deployer.monitor();
        _recorder.events.clear();

        // The archive is deleted, so the next scan must undeploy it.
        assertTrue(archive.delete());
        _deployer.monitor();

        // a and b are removed because undeploy left them empty, but the work directory itself
        // stays.
        assertTrue(_workDir.isDirectory());
        assertArrayEquals(new String[0], _workDir.list());
        File dest = new File(_workDir, "a/b/app.zip");
        assertEquals(Arrays.asList(
            "undeployStart " + archive + " " + dest,
            "undeployEnd " + archive), _recorder.events);
    }

    /**
     * The timeout makes the test fail instead of hanging if, for example, a vanished archive were
     * waited for without end.
     */
    @Test(timeout = 30000)
    public void errorPaths() throws Exception {

        // An entry that climbs out of the destination is not written, and the scan still ends.
        writeZip("evil.zip", "../x.txt", "x");
        _deployer.monitor();
        assertFalse(new File(_workDir, "x.txt").exists());

        // A removed listener hears nothing.
        _deployer.removeListener(_recorder);
        _recorder.events.clear();
        writeZip("other.zip", "a.txt", "alpha");
        _deployer.monitor();
        assertTrue(new File(_workDir, "other.zip/a.txt").isFile());
        assertEquals(new ArrayList<String>(), _recorder.events);

        // An archive that is gone before it opens fails at once instead of being waited for.
        DeployerListener remover = new Recorder() {
            public void deployStart(Deployer deployer, File file) {

                file.delete();
            }
        };
        _deployer.addListener(remover);
        writeZip("gone.zip", "a.txt", "alpha");
        _deployer.monitor();
        _deployer.removeListener(remover);
        // A second scan runs without the remover; either way no gone.zip directory may be left
        // behind.
        _deployer.monitor();
        assertFalse(new File(_workDir, "gone.zip").exists());

        File file = _temp.newFile("plain.txt");
        Pattern p = Pattern.compile(".*");
        // The five cases are a null deploy directory, a deploy directory that is a plain file, a
        // null pattern, a null work directory and a work directory that is a plain file.
        assertRejected(null, p, _workDir);
        assertRejected(file, p, _workDir);
        assertRejected(_deployDir, null, _workDir);
        assertRejected(_deployDir, p, null);
        assertRejected(_deployDir, p, file);
    }

    private static void assertRejected(File deployDir, Pattern pattern, File workDir) {

        try {
            new Deployer(deployDir, pattern, workDir);
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    /**
     * 配置ディレクトリにzipを書き込みます。
     *
     * @param path 配置ディレクトリからの相対パス。
     * @param entries エントリ名と内容の組。内容がnullの場合はディレクトリです。
     * @return zipファイル。
     * @throws IOException IOエラーが発生しました。
     */
    private File writeZip(String path, String... entries) throws IOException {

        File file = new File(_deployDir, path);
        // Creating parents lets paths such as "a/b/app.zip" be written.
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try {
            // Reads names and contents two at a time; an odd number of arguments throws
            // ArrayIndexOutOfBoundsException at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
        return file;
    }

    private static String read(File file) throws IOException {

        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * イベントを記録するリスナーです。
     *
     */
    private static class Recorder implements DeployerListener {

        /**
         * A list keeps order and duplicates, so the tests assert the exact order of events.
         */
        private List<String> events = new ArrayList<String>();

        public void deployStart(Deployer deployer, File file) {

            events.add("deployStart " + file);
        }

        public void deployFile(Deployer deployer, File file, File destDirectory, File destFile) {

            events.add("deployFile " + file + " " + destDirectory + " " + destFile);
        }

        public void deployEnd(Deployer deployer, File file, File destDirectory) {

            events.add("deployEnd " + file + " " + destDirectory);
        }

        public void undeployStart(Deployer deployer, File file, File destDirectory) {

            events.add("undeployStart " + file + " " + destDirectory);
        }

        public void undeployEnd(Deployer deployer, File file) {

            events.add("undeployEnd " + file);
        }
    }
}
