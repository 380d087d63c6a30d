package com.pelravex.utils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Class with general IO convenience static methods.
 */
public class IOUtils {
    
    /**
     * Main method to export table structures to CSV.
     * @param headers list of header rows, each one a list of column headings.
     * @param data list of data rows, each one a list of column values.
     * @param fieldDelimiter character to separate column data.
     * @param output writer where the CSV will be put.
     * @throws IOException if an error occurs writing the CSV content.
     */
    public static void writeCSV(List headers, List data, char fieldDelimiter, Writer output) throws IOException {
        // First, write headers.
        writeRows(headers.iterator(), fieldDelimiter, output);
        // Then write data rows.
        Iterator blockIt = data.iterator();
        // Header rows and data rows are written with the same rules, headers first.
        writeRows(data.iterator(), fieldDelimiter, output);
    }
    
    /**
     * Helper to writeCSV to export the iterated rows to CSV.
     */
    private static void writeRows(Iterator blockIt, char fieldDelimiter, Writer output) throws IOException {
        while (blockIt.hasNext()) {
            // Every element must itself be a List. Any other type throws ClassCastException.
            List rowData = (List)blockIt.next();
            Iterator rowDataIt = rowData.iterator();
            writeRow(rowDataIt, fieldDelimiter, output);
        }
    }
    /**
     * Helper to write CSV rows.
     */
    private static void writeRow(Iterator rowIt, char fieldDelimiter, Writer output) throws IOException {
        while (rowIt.hasNext()) {
            // Values are written by toString with no quoting or escaping, so values must not
            // contain the delimiter or a newline. A null value throws NullPointerException.
            output.write(rowIt.next().toString());
            if (rowIt.hasNext()) {
                output.write(fieldDelimiter);
            }
        }
        // Every row ends with "\n", including the last one. An empty row produces an empty line.
        output.write("\n");
    }

    /**
     * Return a representation of the temporary folder's path in the hosting machine.
     * 
     */
    public static File getTempDir() {
        String TEMP_DIR_PROPERTY = "java.io.tmpdir";
        // This is the JVM's configured temp directory. It is not checked for existence.
        String tempDirPath = System.getProperty(TEMP_DIR_PROPERTY);
        return new File(tempDirPath);
    }

    /**
     * Copies the contents of a folder recursively (i.e. including subdirectories).
     *
     * @param sourceFolder Source directory
     * @param destinationFolder Destination directory
     */
    public static void copyFiles(File sourceFolder, File destinationFolder) throws IOException
    {
            // listFiles returns null when sourceFolder is not a readable directory, and the loop
            // then throws NullPointerException. An empty folder copies nothing.
            File[] filesToCopy = sourceFolder.listFiles();

            for (int i = 0; i < filesToCopy.length; i++) {
                File destinationFile = new File(destinationFolder, filesToCopy[i].getName());

                if (filesToCopy[i].isDirectory()) {
                    // Subfolders are recreated by recursion. An empty subfolder is never created,
                    // because directories are only made as parents of copied files.
                    copyFiles(filesToCopy[i], destinationFile);
                } else {
                    // FileUtils.copyFile creates missing parent directories and overwrites an
                    // existing destination file.
                    FileUtils.copyFile(filesToCopy[i], destinationFile);
                }
            }
    }
}
