/*
 * Collects the fully qualified names of classes found in jar files and class directories. Each
 * path given to a constructor may hold several entries joined by the platform path separator.
 * scan() walks the entries in order, reading jar entries or recursing through directories, and
 * appends the names to one shared list that getClassNames() exposes read-only. Progress, missing
 * paths and I/O errors go to a Listener, which by default logs warnings; directory scans also
 * report each class they find through it.
 */
package com.velmetia.lookup;

import com.velmetia.features.FeatureAccessModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

/**
 * Scans jars and directories for Classes and converts them to class names.
 */
public class ClassPathScanner implements ClassNameSource
{

    private File[] files;

    /**
     * Names from every scan() call accumulate here in discovery order. Nothing is cleared or
     * de-duplicated, so scanning twice, or listing the same jar twice, yields repeated names.
     */
    private Collection<String> classNames = new ArrayList<String>();

    /**
     * A live read-only view over classNames, so a collection obtained before scan() also shows the
     * names added later.
     */
    private Collection<String>
            unmodifiableClassNames =
            Collections.unmodifiableCollection(classNames);

    @Override
    public Collection<String> getClassNames()
    {
        return unmodifiableClassNames;
    }

    private Listener listener;

    /**
     * Each argument may be a whole class path: "a.jar" + File.pathSeparator + "classes" gives two
     * entries.
     */
    public ClassPathScanner(final String... files)
    {
        this(splitClassPath(files));
    }

    private ClassPathScanner(final Collection<String> files)
    {
        this(toFiles(files));
    }

    public ClassPathScanner(final File... files)
    {
        this.files = files;
    }

    public void scan()
    {
        final Listener listener = getListener();
        // The zero-based index i and the total go to onFileStart so a listener can show progress
        // such as 0 of 3. A path that is neither a file nor a directory, such as one that does not
        // exist, goes to onFileNotFound and the loop continues.
        for (int i = 0; i < files.length; i++)
        {
            final File file = files[i];
            listener.onFileStart(file.getName(), i, files.length);
            if (file.isFile())
            {
                scanJar(file, listener);
            }
            else if (file.isDirectory())
            {
                scanDirectory(file, "", listener);
            }
            else
            {
                listener.onFileNotFound(file);
            }
        }
        // Called once after the loop with the number of entries, even when some of them failed.
        listener.onFileDone(files.length);
    }

    /**
     * Any regular file is opened as a jar. An unreadable or non-zip file raises IOException, which
     * is passed to onError, and scan() goes on; names added before a read error stay in the list.
     */
    private void scanJar(File file, Listener listener)
    {
        JarFile jarFile = null;
        try
        {
            jarFile = new JarFile(file);
            final Enumeration jarFileEntries = jarFile.entries();
            while (jarFileEntries.hasMoreElements())
            {
                final JarEntry jarEntry = (JarEntry) jarFileEntries.nextElement();
                final String name = jarEntry.getName();
                if (name.endsWith(".class"))
                {
                    final String className = toClassName(name);
                    if (className != null)
                    {
                        classNames.add(className);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            listener.onError(ex);
        }
        finally
        {
            // jarFile stays null when the JarFile constructor itself failed, so only an opened jar
            // is closed; a failure on close is also reported rather than thrown.
            if (jarFile != null)
            {
                try
                {
                    jarFile.close();
                }
                catch (IOException ex)
                {
                    listener.onError(ex);
                }
            }
        }
    }

    /**
     * packageSoFar is the dotted path from the scanned root to this directory and is empty at the
     * root, so root/com/a gives "com.a".
     */
    private void scanDirectory(File directory, String packageSoFar, Listener listener)
    {
        final File[] files = directory.listFiles();
        // listFiles returns null when the directory cannot be read; that subtree is then skipped
        // without any error report.
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            final String name = file.getName();
            if (file.isDirectory())
            {
                final String newPackage;
                if (packageSoFar.length() > 0)
                {
                    newPackage = new StringBuilder().append(packageSoFar).append(".").append(name).toString();
                }
                else
                {
                    newPackage = name;
                }
                scanDirectory(file, newPackage, listener);
            }
            else
            {
                if (file.isFile() && name.endsWith(".class"))
                {
                    // A file name holds no slashes, so only '$' is converted here, and the package
                    // prefix comes from the directory path: com/a/Outer$Inner.class under the root
                    // gives com.a.Outer.Inner.
                    final String className = toClassName(name);
                    if (className != null)
                    {
                        String fullName;
                        if (packageSoFar.length() > 0)
                        {
                            fullName = new StringBuilder().append(packageSoFar).append(".").append(className).toString();
                        }
                        else
                        {
                            fullName = className;
                        }
                        if (listener != null)
                        {
                            listener.onClassFound(fullName);
                        }
                        classNames.add(fullName);
                    }
                }
            }
        }
    }


    /**
     * Assumes the caller has checked the .class suffix, which is cut off by length. Names ending
     * in '$' followed only by digits, such as the anonymous class Outer$1, or ending in a bare
     * '$', give null. Otherwise '/' and '$' become '.', so com/a/Outer$Inner.class becomes
     * com.a.Outer.Inner.
     */
    private String toClassName(String name)
    {
        final String sub = name.substring(0, name.length() - ".class".length());
        if (sub.matches(".*\\$[0-9]*"))
        {
            return null;
        }
        return sub.replaceAll("\\$|/", ".");
    }

    /**
     * Creates the default listener lazily and keeps it, so scan() always has a non-null listener;
     * after setListener(null), the next call creates a fresh default.
     */
    public Listener getListener()
    {
        if (listener == null)
        {
            listener = new DefaultListener()
            {
                @Override
                public void onFileStart(String fileName, int current, int total)
                {
                }
            };
        }
        return listener;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public interface Listener
    {
        void onFileStart(String fileName, int current, int total);

        void onClassFound(String activeClass);

        void onFileDone(int total);

        void onFileNotFound(File file);

        void onError(IOException e);
    }

    /**
     * Logs missing paths and I/O errors as warnings through FeatureAccessModule.LOG and ignores
     * class and completion events; subclasses must supply onFileStart.
     */
    public abstract static class DefaultListener implements Listener
    {

        @Override
        public void onFileNotFound(File file)
        {
            FeatureAccessModule.LOG.log(Level.WARNING, new StringBuilder().append("File from classpath not found: ").append(file.getAbsolutePath()).toString());
        }

        @Override
        public void onError(IOException e)
        {
            FeatureAccessModule.LOG.log(Level.WARNING, "Error reading file.", e);
        }

        @Override
        public void onClassFound(String activeClass)
        {
        }

        @Override
        public void onFileDone(int total)
        {
        }
    }

    /**
     * StringTokenizer skips empty entries, so "a.jar" + sep + sep + "b" yields only a.jar and b.
     */
    private static Collection<String> splitClassPath(final String[] paths)
    {
        final Collection<String> list = new ArrayList<String>();
        for (String path : paths)
        {
            final StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
            while (tokenizer.hasMoreTokens())
            {
                list.add(tokenizer.nextToken());
            }
        }
        return list;
    }

    private static File[] toFiles(final Collection<String> clipath)
    {
        final Collection<File> files = new ArrayList<File>(clipath.size());
        for (String file : clipath)
        {
            files.add(new File(file));
        }
        return files.toArray(new File[files.size()]);
    }

}
