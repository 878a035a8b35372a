package com.elrorio.util;

import java.io.File;
import java.util.Enumeration;

/**
 * The Directory Enumerator enumerates the children of a directory.
 *  Recursive searching is built into this class therefore if one
 *  specifies a base directory, the enumerator will search all
 *  children of that directory recursively and return only directories,
 *  files, both or neither depending on the parameters passed into
 *  the constructor.
 *   The filename filter uses the
 * following rules:
 * <ul>
 * <li>? means any one character</li>
 * <li>* means any number of any characters</li>
 * <li>| allows the use of several wildcards in the mask</li>
 * </ul>
 *
 */
public class DirectoryEnumerator implements Enumeration {
    //set to true for built in verbose mode messages
    static boolean verbose =false;
    //maximum recursion depth  - this may need to be more on deeply
    // nested systems.
    public static int maxDepth = 100;
    public static int limit = 1000;
    String path=null;
    String currentPath=null;
    //depth is the depth of recursion
    int depth=0;
    //children indexes are for each directory at each level of recursion
    int[] childIndices;
    boolean includeDirs;
    boolean includeFiles;
    boolean matchFullPath;
    String pattern;
    //true if the hasMoreElements has found the next one
    boolean found;
    //the next file
    File nextFile;
    boolean advancePending = true;
    //contents of current directory
    String[] children=null;


    /**
     * Constructor
     *
     * @param path the base directory
     * @param filterSpec object filter spec
     *                   - in this case only file name mask string such as
     *                   "*.doc|DS_*"
     * @param _includeDirs if true, enumerate directories
     * @param _includeFiles if true, enumerate files
     * @param _matchFullPath if true the entire path is examined for matching
     *                       files otherwise only the filename is matched.
     */
    public DirectoryEnumerator(String path, String filterSpec,
                      boolean _includeDirs, boolean _includeFiles,
                      boolean _matchFullPath) {
        File dir = new File(path);
        try {
            this.path = dir.getCanonicalPath();
        } catch (Exception e) {
            System.err.println(strings[4]);
            this.path = dir.getAbsolutePath();
        }
        currentPath = new String(this.path);

        //create enough indices for deepest recursion search
        //level
        childIndices = new int[maxDepth];
        for (int i=0;i< maxDepth;i++) {
            childIndices[i]=0;
        }
        pattern = new String(filterSpec);
        includeDirs = _includeDirs;
        includeFiles = _includeFiles;
        matchFullPath = _matchFullPath;

        File root = new File(this.path);
        //get children of directory pointed to by path
        children = root.list();
        if (verbose) {
            try {
                System.out.print(strings[12] +
                                 root.getCanonicalPath());
            } catch (Exception e) {
                System.err.println(strings[4]);
                System.out.println(strings[10] +
                                   root.getAbsolutePath());
            }
            System.out.print(includeDirs ? strings[13] : "");
            System.out.print(includeFiles ? strings[8] : "");
            System.out.print(matchFullPath ? strings[7] : "");
            System.out.print(strings[11]);
            System.out.print(children.length);
            System.out.println(strings[9]);
            System.out.println(strings[3] + filterSpec);
        }
    }


    /**
     * Get the next element- implements Enumeration.nextElement()
     *
     * @return a Java File object
     */
    public Object nextElement() {
        if (advancePending) {
            advance();
        }
        advancePending = true;
        return nextFile;
    }


    /**
     * Check if enumeration has more elements - implements
     * Enumeration.hasMoreElements()
     *
     * @return true if there are more elements, false otherwise.
     */
    public boolean hasMoreElements() {
        if (advancePending) {
            advance();
        }
        return found;
    }

    /**
     * Advances the enumerator to the next matching element.
     */
    private void advance() {
        if (verbose) {
            System.out.println(strings[1] +
                               currentPath);
        }
        while (depth != -1 && advancePending) {
            if (verbose) {
                System.out.println(strings[6] +
                                   currentPath);
                System.out.println(strings[5] +
                                   Integer.toString(depth));
                System.out.println(strings[3] + pattern);
                System.out.println(strings[0] +
                                      Integer.toString(childIndices[
                        depth]));
            }
            //if finished with children at this level, go up
            //a level
            if (children == null || childIndices[depth] == children.length) {
                // if at root return null;
                if (--depth < 0) {
                    nextFile = null;
                    found = false;
                    advancePending = false;
                    return;
                }

                if (currentPath.endsWith(File.separator)) {
                    currentPath = currentPath.substring(0,
                            currentPath.length() -
                            File.separator.length());
                }
                currentPath = currentPath.substring(0,
                        currentPath.lastIndexOf(File.separator));
                children = new File(currentPath).list();
                continue;
            }
            String child = children[childIndices[depth]];
            //create a file on the child index to test it for
            //being a directory or a file
            File childFile = new File(currentPath +
                                      File.separator +
                                      children[childIndices[depth]]);
            if (verbose) {
                System.out.println(strings[2] +
                                   currentPath + File.separator +
                                   children[childIndices[depth]]);
            }
            boolean isDir = false;
            isDir = childFile.isDirectory();
            if (isDir) {
                if (includeDirs || includeFiles) {
                    if (includeDirs && includeFiles) {
                        childIndices[depth]++;
                        nextFile = childFile;
                        advancePending = false;
                        found = true;
                        //set current path to new directory and advance
                        // to next level of recursion;
                        currentPath = childFile.getAbsolutePath();
                        depth++;
                        childIndices[depth]=0;
                        children = new File(currentPath).list();
                        return;
                    } else if (includeFiles) {
                        // return the directory itself without descending into it
                        childIndices[depth]++;
                        nextFile = childFile;
                        advancePending = false;
                        found = true;
                        return;
                    } else {
                        // return the directory and descend into it
                        currentPath = childFile.getAbsolutePath();
                        childIndices[depth]++;
                        nextFile = childFile;
                        advancePending = false;
                        found = true;
                        depth++;
                        childIndices[depth]=0;
                        children = new File(currentPath).list();
                        return;
                    }
                }
            }
            //if we get to here, the child is a file, so we
            //need to check for a pattern match
            else {
                if (includeFiles && (matchFullPath ?
                        matchesPatterns(new String(pattern),
                        childFile.getPath()) :
                        //match just the filename
                        matchesPatterns(new String(pattern),
                                        childFile.getName()))) {
                    childIndices[depth]++;
                    nextFile = childFile;
                    advancePending = false;
                    found = true;
                    return;
                }
            }
            childIndices[depth]++;
        }
        if (depth == -1) {
            nextFile = null;
            found = false;
            advancePending = false;
        }
    }


    /**
     * Checks to see if a filename matches a given filespec
     *
     * @param maskSpec   pipe (|) delimited expression to filter the file name
     * @param fileName   the file name to test
     * @return true if the match was successful, false otherwise
     */
    public boolean matchesPatterns(String maskSpec, String fileName) {
        int maskPos, namePos;
        namePos = maskPos = 0;

        do {
            boolean endOfFileName = (namePos >= fileName.length());
            boolean endOfMaskSpec = (maskPos >= maskSpec.length() ||
                                     maskSpec.charAt(maskPos) == '|');
            if (endOfFileName && endOfMaskSpec) {
                return true;
            }
            if (!endOfFileName && !endOfMaskSpec) {
                if (maskSpec.charAt(maskPos) == '*') {
                    ++maskPos;
                    for (int i = fileName.length(); i >= namePos; --i) {
                        if (matchesPatterns(maskSpec.substring(maskPos),
                            fileName.substring(i))) {
                            return true;
                        }
                    }
                } else if (maskSpec.charAt(maskPos) == '?' ||
                    maskSpec.charAt(maskPos) ==
                    fileName.charAt(namePos)) {
                    ++maskPos;
                    ++namePos;
                    continue;
                }
            }
            // try the next alternative of the mask from the start of the name
            if ((maskPos = maskSpec.indexOf('|', maskPos)) == -1) {
                return false;
            }
            ++maskPos;
            namePos = 0;
        } while (true);
    }

    private static final String[] strings;
    static {
       String[] s = new String[14];
       char[] chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[0] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[1] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[2] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[3] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[4] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[5] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[6] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[7] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[8] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[9] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[10] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[11] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[12] = new String(chars).intern();
       chars = "".toCharArray();
       for (int i = 0, len = (chars = chars).length; len > i; ++i) {
          switch (i % 5) {
             case 0: chars[i] = (char)(chars[i] ^ 80); break;
             case 1: chars[i] = (char)(chars[i] ^ 92); break;
             case 2: chars[i] = (char)(chars[i] ^ 53); break;
             case 3: chars[i] = (char)(chars[i] ^ 105); break;
             default: chars[i] = (char)(chars[i] ^ (char) 126); break;
          }
       }
       s[13] = new String(chars).intern();
       strings = s;
    }
}
