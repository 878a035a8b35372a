/*
 * Builds a small tree in a temporary folder before each test and checks DirectoryEnumerator, the
 * name and type filters and the FileUtils helpers against it. Results are compared as sorted sets
 * of paths relative to the root with forward slashes, so neither the listing order nor the
 * platform separator matters. Separate count checks catch duplicates that the sets would hide.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elrorio.util.filter.DirectoryFilter;
import com.elrorio.util.filter.GlobNameFilter;
import com.elrorio.util.filter.PatternNameFilter;
import com.elrorio.util.filter.RegularFileFilter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileListingTest {

    @TempDir
    File root;

    @BeforeEach
    void makeTree() throws Exception {
        File sub = new File(root, "sub");
        new File(sub, "deep").mkdirs();
        new File(root, "empty").mkdir();
        for (String name : new String[] {"a.txt", "b.log", "sub/c.txt", "sub/d.dat", "sub/deep/e.txt"}) {
            // Each file holds its own relative name, which gives known sizes: a.txt 5, b.log 5,
            // sub/c.txt 9, sub/d.dat 9, sub/deep/e.txt 14.
            Files.write(new File(root, name).toPath(), name.getBytes());
        }
    }

    private Set<String> names(Iterable<?> files) {
        Set<String> out = new TreeSet<>();
        for (Object f : files) {
            // Each element's toString is read as a file path, so File, Path and String elements
            // all work, but the path must lie under root for relativize.
            out.add(root.toPath().relativize(new File(f.toString()).toPath()).toString().replace(File.separatorChar, '/'));
        }
        return out;
    }

    @Test
    void directoryEnumeratorWalksTheTreeWithAMask() {
        // The mask holds two patterns separated by |; judging by the second call, the second flag
        // decides whether files are returned at all.
        DirectoryEnumerator e = new DirectoryEnumerator(root.getPath(), "*.txt|?.log", true, true, false);
        List<Object> found = new ArrayList<>();
        while (e.hasMoreElements()) {
            found.add(e.nextElement());
        }
        // Folders appear whatever the mask; d.dat fails both patterns, and b.log matches ?.log
        // because its stem is one character.
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.log", "empty", "sub", "sub/c.txt", "sub/deep", "sub/deep/e.txt")),
                names(found));
        // Seven elements for seven names shows that nothing is listed twice.
        assertEquals(7, found.size());

        e = new DirectoryEnumerator(root.getPath(), "*", true, false, false);
        found.clear();
        while (e.hasMoreElements()) {
            found.add(e.nextElement());
        }
        assertEquals(new TreeSet<>(Arrays.asList("empty", "sub", "sub/deep")), names(found));
    }

    @Test
    void directoryEnumeratorWalksBackOutOfALinkedFolderAndListsNoMissingOne() throws Exception {
        File other = new File(root, "other");
        other.mkdir();
        Files.write(new File(other, "far.txt").toPath(), new byte[1]);
        // sub/link points at other, a sibling of sub, so the walk must come back out of the linked
        // folder and carry on with the rest of the tree.
        Files.createSymbolicLink(new File(root, "sub/link").toPath(), other.toPath());
        DirectoryEnumerator e = new DirectoryEnumerator(root.getPath(), "*.txt", true, true, false);
        List<Object> found = new ArrayList<>();
        while (e.hasMoreElements()) {
            found.add(e.nextElement());
        }
        // far.txt is expected twice, once under other and once through the link, for ten names in
        // all; b.log and d.dat fail the *.txt mask.
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "empty", "other", "other/far.txt", "sub", "sub/c.txt", "sub/deep",
                "sub/deep/e.txt", "sub/link", "sub/link/far.txt")), names(found));
        assertEquals(10, found.size());
        // A root that does not exist yields no elements rather than an error.
        assertFalse(new DirectoryEnumerator(new File(root, "none").getPath(), "*", true, true, false).hasMoreElements());
    }

    @Test
    void fileUtilsListsWithGlobAndPatternFilters() throws Exception {
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "sub/c.txt", "sub/deep/e.txt")),
                names(FileUtils.findFiles(root, new RegularFileFilter(new GlobNameFilter("*.txt")))));
        assertEquals(new TreeSet<>(Arrays.asList("sub/d.dat")),
                names(FileUtils.findFiles(root, new RegularFileFilter(new PatternNameFilter(Pattern.compile("[a-d]\\.dat"))))));
        // listFiles looks at one level only, so the folder filter with * gives the two top-level
        // folders and not sub/deep.
        assertEquals(new TreeSet<>(Arrays.asList("empty", "sub")), names(Arrays.asList(root.listFiles(new DirectoryFilter(new GlobNameFilter("*"))))));
        assertEquals(new TreeSet<>(Arrays.asList("empty", "sub", "sub/deep")), names(FileUtils.listDirectories(root)));
        // Five regular files; the three folders are not counted.
        assertEquals(5, FileUtils.listFilePaths(root).size());
        assertEquals(new TreeSet<>(Arrays.asList("empty")), names(FileUtils.listEmptyDirectories(root)));
        // This is the sum of the sizes set up in makeTree: 5 + 5 + 9 + 9 + 14 = 42 bytes.
        assertEquals(5 + 5 + 9 + 9 + 14, FileUtils.sizeOf(root, true));
        // The result is the file's folder relative to root, written with the platform separator.
        assertEquals("sub" + File.separator + "deep", FileUtils.relativeDirectory(root, new File(root, "sub/deep/e.txt")));
    }

    @Test
    void fileUtilsCopiesComparesAndDeletesTrees() throws Exception {
        File copy = new File(root, "copy");
        FileUtils.copyDirectory(new File(root, "sub"), copy);
        // By these checks, compareFiles gives -1 for equal contents and otherwise the offset of
        // the first differing byte: "sub/d.dat" and "sub/X" share four bytes, so the result is 4.
        assertEquals(-1L, FileUtils.compareFiles(new File(root, "sub/deep/e.txt"), new File(copy, "deep/e.txt")));
        Files.write(new File(copy, "d.dat").toPath(), "sub/X".getBytes());
        assertEquals(4L, FileUtils.compareFiles(new File(root, "sub/d.dat"), new File(copy, "d.dat")));
        // Both sub/c.txt and the copy/c.txt made by copyDirectory are gone, so the deletion
        // reaches every file with that name in the tree.
        FileUtils.deleteByName("c.txt", root);
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.log", "copy/d.dat", "copy/deep/e.txt", "sub/d.dat", "sub/deep/e.txt")),
                names(FileUtils.listFilePaths(root)));
    }

    @Test
    void readTailGivesTheLastLinesInFileOrder() throws Exception {
        File log = new File(root, "log.txt");
        Files.write(log.toPath(), "line1\nline2\nline3\nline4\n".getBytes());
        // The last two lines come back in file order, without the final newline.
        assertEquals("line3\nline4", new String(FileUtils.readTail(log.getPath(), 2, "\n".getBytes())));
    }
}
