/*
 * Tests FileMonitor, which scans a base directory, including subdirectories, and reports created,
 * updated and deleted files to its listeners. The first test shows that the first scan reports
 * every matching file as created and that files not matching the pattern are never reported. It
 * also shows that later scans report changed and deleted files. The second test compares the
 * default change checks with a check on content alone, and shows that an unknown hash algorithm
 * surfaces from monitor as FileMonitorFailException.
 */
package jp.quadevex.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ファイル監視のテストです。
 *
 */
public class FileMonitorTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void reportsCreateUpdateAndDelete() throws Exception {

        File base = _temp.newFolder("base");
        File one = write(new File(base, "x/one.dat"), "1");
        File two = write(new File(base, "x/y/two.dat"), "2");
        File skip = write(new File(base, "skip.txt"), "s");
        FileMonitor monitor = new FileMonitor(base, Pattern.compile(".*\\.dat"));
        Recorder recorder = new Recorder();
        monitor.addListener(recorder);

        monitor.monitor();
        // two.dat sits in x/y, so the scan reaches two levels down; skip.txt is not reported
        // because it does not match .*\.dat.
        assertEquals(set("create " + one, "create " + two), recorder.events);

        recorder.events.clear();
        write(skip, "skipped");
        monitor.monitor();
        // skip.txt changed, but it never matches the pattern, so no event is expected.
        assertEquals(set(), recorder.events);

        // The content grows from 1 to 2 bytes, so the length differs as well as the content.
        write(one, "11");
        assertTrue(two.delete());
        monitor.monitor();
        assertEquals(set("update " + one, "delete " + two), recorder.events);
    }

    @Test
    public void checks() throws Exception {

        File base = _temp.newFolder("base");
        File file = write(new File(base, "a.dat"), "aaaa");
        FileMonitor byDefault = new FileMonitor(base);
        FileMonitor byContent = new FileMonitor(base);
        // Turning off the length and time checks leaves content as the only way byContent can see
        // a change.
        byContent.setCheckLength(false);
        byContent.setCheckLastModified(false);
        byContent.setCheckContent(true);
        Recorder defaultRecorder = new Recorder();
        Recorder contentRecorder = new Recorder();
        byDefault.addListener(defaultRecorder);
        byContent.addListener(contentRecorder);
        byDefault.monitor();
        byContent.monitor();
        defaultRecorder.events.clear();
        contentRecorder.events.clear();

        // Same length, modification time restored: only the content tells the change.
        long lastModified = file.lastModified();
        write(file, "bbbb");
        // setLastModified returns false when it cannot set the time, so the assertion keeps the
        // same-length, same-time case from silently failing.
        assertTrue(file.setLastModified(lastModified));
        byDefault.monitor();
        byContent.monitor();
        // The default monitor misses the change, so by default it does not compare file content.
        assertEquals(set(), defaultRecorder.events);
        assertEquals(set("update " + file), contentRecorder.events);

        FileMonitor unknownHash = new FileMonitor(base);
        unknownHash.setCheckContent(true);
        // The setter accepts an unknown name; the failure appears only once monitor tries to hash
        // a file.
        unknownHash.setHashAlgorithm("NO-SUCH-DIGEST");
        try {
            unknownHash.monitor();
            fail("FileMonitorFailException expected");
        } catch (FileMonitorFailException e) {
            // expected
        }
    }

    private static File write(File file, String content) throws IOException {

        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Set<String> set(String... events) {

        return new HashSet<String>(Arrays.asList(events));
    }

    /**
     * イベントを記録するリスナーです。
     *
     */
    private static class Recorder implements FileMonitorListener {

        /**
         * A set ignores order and duplicates, because the order of events across files is not
         * asserted.
         */
        private Set<String> events = new HashSet<String>();

        public void create(FileMonitor monitor, File file) {

            events.add("create " + file);
        }

        public void update(FileMonitor monitor, File file) {

            events.add("update " + file);
        }

        public void delete(FileMonitor monitor, File file) {

            events.add("delete " + file);
        }
    }
}
