package com.alibaba.apsara.pangu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The jobs of Hadoop's shell, under pangu:// and through WrapHDFSFileSystem under hdfs://, with
 * the settings of conf/core-site.xml.
 */
@RunWith(Parameterized.class)
public class PanguShellTest {
    /**
     * The name pattern puts the root into each test's name, so a failure shows which scheme it ran
     * under.
     */
    @Parameters(name = "{0}")
    public static Iterable<Object[]> roots() {
        return Arrays.asList(new Object[][] {{"pangu://localcluster"}, {"hdfs://hdpnn"}});
    }

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    private final String root;
    private String dir;
    private FileSystem fs;

    public PanguShellTest(String root) {
        this.root = root;
    }

    @Before
    public void setUp() throws IOException {
        fs = FileSystem.get(URI.create(root), new Configuration());
        dir = root + "/shell-" + URI.create(root).getScheme();
        fs.delete(new Path(dir), true);
    }

    /** Runs Hadoop's shell as `hadoop fs` does; its output. */
    private static String shell(int exitCode, String... args) throws Exception {
        // FsShell prints to System.out, so it is swapped for a buffer; the finally restores it
        // even when the exit-code assertion fails.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The assertion message holds the arguments, so a wrong exit code names the command
            // that gave it.
            assertEquals(Arrays.toString(args), exitCode, ToolRunner.run(new FsShell(new Configuration()), args));
        } finally {
            System.setOut(stdout);
        }
        return out.toString("UTF-8");
    }

    private String localFile(String content) throws IOException {
        File f = local.newFile();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void mkdirCreateAndList() throws Exception {
        shell(0, "-mkdir", dir + "/d/e");
        shell(0, "-put", localFile("hello"), dir + "/d/f");
        // A second -put onto an existing file must exit with -1, and the direct create with
        // overwrite false below must throw likewise.
        shell(-1, "-put", localFile("again"), dir + "/d/f");
        shell(0, "-touchz", dir + "/d/empty");
        try {
            fs.create(new Path(dir + "/d/f"), false);
            fail("overwrote an existing file");
        } catch (IOException expected) {
        }

        String listing = shell(0, "-ls", dir + "/d");
        assertTrue(listing, listing.startsWith("Found 3 items"));
        assertTrue(listing, listing.contains("/d/e\n") && listing.contains("/d/empty\n"));
        // f's listing line in FsShell's column layout: replication 3, owner and group apsara, and
        // length 5 for "hello".
        assertTrue(listing, listing.contains(" 3 apsara apsara          5 "));
        // -ls on a file lists just that one file.
        assertTrue(shell(0, "-ls", dir + "/d/f").startsWith("Found 1 items"));
        for (FileStatus status : fs.listStatus(new Path(dir + "/d"))) {
            // Each listed path must be fully qualified under dir, not a bare path part.
            assertTrue(status.getPath().toString(), status.getPath().toString().startsWith(dir + "/d/"));
        }

        // A status sent to a task, as a Writable, arrives whole.
        DataOutputBuffer out = new DataOutputBuffer();
        // f's status is read into the object holding e's status, so the checked fields are right
        // only if the stream overwrote them all: e is a directory, while f is a 5-byte file.
        fs.getFileStatus(new Path(dir + "/d/f")).write(out);
        DataInputBuffer in = new DataInputBuffer();
        in.reset(out.getData(), out.getLength());
        FileStatus sent = fs.getFileStatus(new Path(dir + "/d/e"));
        sent.readFields(in);
        assertEquals(dir + "/d/f 5 false 3 apsara",
                sent.getPath() + " " + sent.getLen() + " " + sent.isDir() + " " + sent.getReplication() + " " + sent.getOwner());
    }

    @Test
    public void readsWithCatGetAndTail() throws Exception {
        // 2000 characters cycling a to z, more than the 1024 that -tail prints.
        char[] chars = new char[2000];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ('a' + i % 26);
        }
        String content = new String(chars);
        shell(0, "-put", localFile(content), dir + "/f");

        assertEquals(content, shell(0, "-cat", dir + "/f"));
        File got = new File(local.getRoot(), "got");
        shell(0, "-get", dir + "/f", got.getPath());
        assertEquals(content, new String(Files.readAllBytes(got.toPath()), "UTF-8"));
        // -tail prints the last 1024 bytes, so the expected text starts at 2000 - 1024 = 976.
        assertEquals(content.substring(2000 - 1024), shell(0, "-tail", dir + "/f"));
        // -cat on a missing file exits with -1.
        shell(-1, "-cat", dir + "/missing");
    }

    @Test
    public void statAndTest() throws Exception {
        shell(0, "-put", localFile("12345"), dir + "/f");
        // %n, %b and %r give name, length in bytes and replication: f, 5 and 3.
        assertEquals("f 5 3\n", shell(0, "-stat", "%n %b %r", dir + "/f"));
        shell(0, "-test", "-e", dir + "/f");
        // A false -test gives exit code 1, not the -1 of a failed command.
        shell(1, "-test", "-e", dir + "/missing");
        shell(0, "-test", "-d", dir);
        shell(1, "-test", "-d", dir + "/f");
    }

    @Test
    public void moveAndRemove() throws Exception {
        shell(0, "-put", localFile("x"), dir + "/d/f");
        shell(0, "-mv", dir + "/d/f", dir + "/d/g");
        shell(0, "-mv", dir + "/d", dir + "/e");
        assertTrue(fs.exists(new Path(dir + "/e/g")));
        assertFalse(fs.exists(new Path(dir + "/d")));
        shell(0, "-put", localFile("y"), dir + "/e/h");
        // Renaming onto an existing file, or renaming a missing one, returns false instead of
        // throwing.
        assertFalse(fs.rename(new Path(dir + "/e/g"), new Path(dir + "/e/h")));
        assertFalse(fs.rename(new Path(dir + "/missing"), new Path(dir + "/other")));

        shell(0, "-rm", dir + "/e/g");
        assertFalse(fs.exists(new Path(dir + "/e/g")));
        try {
            // A non-recursive delete of a non-empty directory must throw, while -rmr below removes
            // it.
            fs.delete(new Path(dir + "/e"), false);
            fail("deleted a non-empty directory");
        } catch (IOException expected) {
        }
        shell(0, "-rmr", dir + "/e");
        assertFalse(fs.exists(new Path(dir + "/e")));
    }

    @Test
    public void countAndDu() throws Exception {
        shell(0, "-put", localFile("1234"), dir + "/a/f");
        shell(0, "-put", localFile("123456"), dir + "/a/b/g");
        shell(0, "-mkdir", dir + "/a/c");
        // -count columns: 3 directories (a, a/b, a/c), 2 files, 10 bytes (4 + 6), then the path.
        assertEquals(String.format("%12d %12d %18d %s\n", 3, 2, 10, dir + "/a"), shell(0, "-count", dir + "/a"));
        String du = shell(0, "-du", dir + "/a");
        // -du lists each child of a: f at 4 bytes, and the directory b at 6, the size of its one
        // file g.
        assertTrue(du, du.contains("4           " + dir + "/a/f\n"));
        assertTrue(du, du.contains("6           " + dir + "/a/b\n"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void appendIsRefused() throws Exception {
        shell(0, "-touchz", dir + "/f");
        // The annotation expects append to throw UnsupportedOperationException.
        fs.append(new Path(dir + "/f"));
    }

    @Test
    public void unknownHostIsRefused() throws Exception {
        assumeTrue(root.startsWith("hdfs"));
        shell(-1, "-ls", "hdfs://otherhost/shell-hdfs");
        try {
            fs.listStatus(new Path("hdfs://otherhost/shell-hdfs"));
            fail("listed a host that is not allowed");
        } catch (IOException expected) {
        }
    }
}
