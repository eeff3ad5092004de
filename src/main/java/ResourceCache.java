import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * This utility class provides random access to sets of resources at runtime.
 * Resources have to be arranged in one or several binary resource files that
 * are read through a DataInputStream. Each resource consists of an integer
 * denoting its length, followed by the raw data. The data can either be
 * decoded to a Java object, or kept directly as byte[].
 * <br>
 * The names of the resource files and the number of elements of each file
 * are contained in a static final String. The first resource always starts
 * at zero. Elements are numbered in the order they occur; there is no support
 * of holes.<br>
 * Loading and preloading:<br>
 * Each element has a set of flags. When FLAG_CACHED is set for an element,
 * its raw data is kept after reading. When FLAG_DECODED is set, the element
 * is decoded to an object while loading. Elements whose type is TYPE_IMAG are
 * decoded to an Image; all other elements are returned as the raw byte[]
 * array. The stream can only be read forward, so elements have to be loaded
 * in increasing order until release() is called.
 */
public abstract class ResourceCache {

    /**
     * Flag for elements: The raw data of the element is kept in memory after
     * it has been read.
     */
    public static final int FLAG_CACHED = 0x01;

    /** Flag for elements: The element is decoded to an object when it is
         loaded. */
    public static final int FLAG_DECODED = 0x02;

    /** The element is to be decoded to a javax.microedition.lcdui.Image. */
    public static final int TYPE_IMAG = 1;

    /**
     * The resource files and the number of elements they contain. Blanks are
     * used to separate entries. Each entry names a resource path; afterwards,
     * a colon (':') follows, then an integer giving the number of elements in
     * this file.
     */
    private static final String ARRANGEMENT
            = "/1:26 "
            + "/2:88 "
            + "/3:18 "
            + "/4:12 "
            + "/5:2 "
            + "/6:2 "
            + "/7:2 "
            + "/8:2 "
            + "/9:2 "
            + "/10:2 "
            + "/11:2"
            ;
        
    /**
     * Array with all resource file names. The names are retrieved from
     * the ARRANGEMENT string.
     */
    private static String[] resourceFiles;

    /**
     * Array with the number of contained resources for each resource file. The
     * numbers are retrieved from the ARRANGEMENT string.
     */
    private static int[] fileEntryCounts;

    /**
     * The data type for each element. This corresponds to one of the TYPE_xxx
     * constants. An element with a type of zero is kept as a byte[] array.
     */
    private static byte[] types;
    
    /**
     * The raw data for each element that has been kept after loading.
     */
    private static byte[][] rawData;

    /**
     * The decoded objects for each element.
     */
    private static Object[] values;
    
    /**
     * A byte[] array of flags for each element.
     */
    private static byte[] flags;

    /**
     * The index of the element after the last one read from the open stream.
     * Since the stream can only be read forward, elements below this index
     * cannot be read again until the stream is released.
     */
    private static int rawLoadedUpTo;
    
    /**
     * The resource stream that is currently open. It is kept open while
     * elements are loaded from it, so that the next loadUpTo() call can
     * continue at this stream.
     */
    private static DataInputStream input;
    
    static {
        // Find out how many file names are defined in the ARRANGEMENT String
        int elementCount = 0;
        // Every entry holds exactly one colon, so counting colons gives the number of files, which
        // is 11 here.
        int pos = ARRANGEMENT.length();
        while (--pos >= 0) {
            if (ARRANGEMENT.charAt(pos) == ':') {
                ++elementCount;
            }
        }
        resourceFiles = new String[elementCount];
        fileEntryCounts = new int[elementCount];

        // Retrieve all resource file names, and the number of resources in
        // each file
        int rfIndex = 0;
        pos = 0;
        while (pos < ARRANGEMENT.length()) {
            int nextPos = ARRANGEMENT.indexOf(':', pos);
            // The file name runs from the start of the entry up to its colon.
            resourceFiles[rfIndex] = ARRANGEMENT.substring(pos, nextPos);
            nextPos++;
            // The last entry has no trailing blank, so a missing blank means the count runs to the
            // end of the string.
            pos = ARRANGEMENT.indexOf(' ', nextPos);
            if (pos < 0) {
                pos = ARRANGEMENT.length();
            }
            int numElem = Integer.parseInt(ARRANGEMENT.substring(nextPos, pos));
            fileEntryCounts[rfIndex++] = numElem;
            // This steps past the blank separator to the start of the next entry.
            pos++;
        }
        // Initialize the arrays
        types = new byte[158];
        rawData = new byte[158][];
        values = new Object[224];
        flags = new byte[224];
        // Position zero with no open stream means the first read opens a file.
        rawLoadedUpTo = 0;
        input = null;
    }

    // Low level API. The methods there must be used with caution :)
    // They involve accesses and modifications to the resource cache's core.

    /**
     * Convenience method to set several flag entries using the same value, for
     * instance FLAG_CACHED. Behaves the same as calling
     * setFlag(start + i, value) for all values of i from 0 to count - 1.
     * @see #setFlag
     */
    public static final void setFlags(int start, int count, int value) {
        // The elements start through start + count - 1 are handled. A count of zero or less
        // changes nothing.
        while (--count >= 0) {
            setFlag(start++, value);
        }
    }

    /**
     * Convenience method to set the same flag value for every element listed
     * in cfg.
     * @see #setFlag
     */
    public static final void setFlags(int[] cfg, int value) {
        int idx = cfg.length;
        // The order does not matter, because each element is set on its own.
        while (--idx >= 0) {
            setFlag(cfg[idx], value);
        }
    }

    /**
     * Sets the flags of a specific element, replacing the previous flags.
     * @param element The element index to use. If it is negative, the call is
     *                ignored.
     * @param value The bits to set; use OR for combined flags.
     * @see #clearEntries(int, int, boolean, boolean)
     * @see #setFlags(int, int, int)
     */
    public static final void setFlag(int element, int value) {
        // A negative index is ignored, so a -1 placeholder in a list of elements passed to
        // setFlags(int[], int) has no effect.
        if (element >= 0) {
            flags[element] = (byte) value;
        }
    }

    /**
     * This method clears entries. It can be used to release the memory occupied
     * by data which is no longer required. It can release both of the input
     * data and the cached objects.
     * The cleared elements' flag entries are always reset to zero.
     * @param clearRaw If the input file data should be cleared.
     * @param clearDecoded If the objects in the cache should be cleared.
     * @see #clearEntries(int, int, boolean, boolean)
     * @see #setFlags(int, int, int)
     */
    public static final void clearEntries(int[] entries, boolean clearRaw,
                                          boolean clearDecoded) {
        int elemIdx = entries.length;
        // The entries are cleared in reverse order. Every entry is handled on its own, so the
        // order has no effect.
        while (--elemIdx >= 0)
            clearEntry(entries[elemIdx], clearRaw, clearDecoded);
    }

    /**
     * This method clears entries. It can be used to release the memory occupied
     * by data which is no longer required. It can release both of the input
     * data and the cached objects.
     * The cleared elements' flag entries are always reset to zero.
     * @param start The first element (included) to clear.
     * @param count The number of entries to release
     * @param clearRaw If the input file data should be cleared.
     * @param clearDecoded If the objects in the cache should be cleared.
     * @see #setFlag
     */
    public static final void clearEntries(int start, int count,
                                          boolean clearRaw,
                                          boolean clearDecoded) {
        while (--count >= 0) {
            clearEntry(start++, clearRaw, clearDecoded);
        }
    }

    /**
     * This method clears an entry. It can be used to release the memory
     * occupied by one element no longer required. It can clear both the
     * raw input data and the cached object.
     * The cleared element's flag entry is always reset to zero.
     * @param entry The object/data entry to clear, must be in the valid range.
     * @param clearRaw If the input file data should be cleared.
     * @param clearDecoded If the object in the cache should be cleared.
     */
    public static final void clearEntry(final int entry,
                                        final boolean clearRaw,
                                        final boolean clearDecoded) {
        // With the flags at zero, later loadUpTo() calls neither read nor decode this element
        // again.
        flags[entry] = (byte) 0;
        if (clearRaw) {
            // A cleared raw entry can only be restored by reading it from the stream again, which
            // requires the position to be before it.
            rawData[entry] = null;
        }
        if (clearDecoded) {
            values[entry] = null;
        }
    }

    /**
     * This method sets the decoded Java object for element idx, replacing
     * any object stored before. No checks are performed on the value.
     * @param idx The entry to store to.
     * @param value The object to insert.
     * @see #get(int)
     */
    public static final void setValue(int idx, Object value) {
        values[idx] = value;
    }

    /**
     * This method sets the data type of one single entry.
     * @param idx The entry to set the type of.
     * @param type The type to set.
     */
    public static final void setType(int idx, int type) {
        types[idx] = (byte) type;
    }

    /**
     * This is a convenience method that sets the type of count consecutive
     * entries to a particular value.
     * @see #setType
     */
    public static final void setTypes(int start, int count, int type) {
        while (--count >= 0) {
            // Only the type is changed here. Objects that were already decoded keep their earlier
            // form.
            types[start++] = (byte) type;
        }
    }
    
    // Safe API.
    // The functions here are safe to use, as long as the element is in a valid
    // range. Use this API to safely access data

    /**
     * This method returns the raw data kept for an element, or null if it has
     * not been kept. The returned array is a reference to this class' buffer;
     * therefore, it must not be modified.
     */
    public static final byte[] getRaw(int idx) {
        return rawData[idx];
    }

    /**
     * This convenience method returns if a decoded object is stored for the
     * element.
     * @param idx The index of the element to check.
     * @return true if an object is stored for the element, false else.
     * @see #get(int)
     */
    public static final boolean isLoaded(final int idx) {
        // A null value stored through setValue() also counts as not loaded.
        return values[idx] != null;
    }

    /**
     * Returns the decoded Java object of an element. If no object is stored
     * yet, it is decoded from the kept raw data and stored in the cache.
     * @param idx The index of the object to get.
     * @return The object stored for the element.
     * @see #preloadAll
     * @see #getImage(int)
     */
    public static final Object get(int idx) {
        Object ret = values[idx];
        if (ret == null && rawData[idx] != null) {
            // Decoding here relies only on raw data that was kept earlier. With no kept data, the
            // stored value stays null.
            decode(idx, rawData[idx]);
        }
        return values[idx];
    }

    /**
     * This method returns the Image stored at an entry. Equivalent to
     * (Image) get(element).
     * @param idx The element number.
     * @return The Image object, cast from the return from get(idx).
     * @throws ClassCastException If the element data type hasn't been set to 
     *                            {@link #TYPE_IMAG}.
     * @see #get(int)
     */
    public static final Image getImage(int idx) {
        return (Image) get(idx);
    }

    /**
     * Reads a specific element from the file(s), and returns the decoded
     * object for the element. The element's flags are replaced by
     * FLAG_DECODED.
     * @param idx The element number to load.
     * @return The decoded object for the loaded element.
     * @throws Exception If an error occurs while reading the needed parts.
     */
    public static final Object load(int idx) throws Exception {
        // This replaces every previous flag, including FLAG_CACHED. The raw data is then read only
        // for decoding and is not kept, unless it had already been kept earlier.
        setFlag(idx, FLAG_DECODED);
        loadUpTo(idx);
        return values[idx];
    }

    /**
     * Loads all raw data elements according to their flags, and releases the
     * stream afterwards.
     * @throws Exception If an error occurs while reading.
     */
    public static final void preloadAll() throws Exception {
        // The counts in ARRANGEMENT add up to 26 + 88 + 18 + 12 + 7 * 2 = 158 elements, so 157 is
        // the last index and every element is handled.
        loadUpTo(157);
        release();
    }

    /**
     * This method must be called after all resource objects have been loaded.
     * It closes the open resource stream.
     * @see #preloadAll
     */
    public static final void release() {
        if (input != null) {
            try {
                // The stream is dropped whether or not closing it succeeds, so a failure to close
                // is ignored.
                input.close();
            } catch (IOException e) {
            }
            input = null;
        }
        // Resetting the position lets a later loadUpTo() open the files again from the beginning
        // and read elements at any index.
        rawLoadedUpTo = 0;
    }

    /**
     * This function walks through the elements up to idx and reads and decodes
     * those that are required according to their flags entries. It is invoked
     * by preloadAll and load.
     * <br>Note that elements can only be read in increasing order until
     * release() is called.
     * @param idx The last entry index to handle.
     * @throws IllegalStateException If an element that is needed lies before
     *                               the current stream position.
     * @throws Exception If reading from the stream fails.
     */
    private static void loadUpTo(final int idx) throws Exception {
        int counter = -1;     // current element counter
        int stream = 0;       // current stream number
        int streamElement = -1;  // element index within the current stream
        byte[] dataBuf;       // data buffer for the currently read element
        boolean decodeThisRound; // true if the object should be decoded

        // Count through the elements, tracking the file each one belongs to
        while (++counter <= idx) {
            streamElement++;
            // Element numbers run on across files. With counts of 26 and 88, element 26 is the
            // first element of "/2" and element 114 is the first element of "/3". The previous
            // file's stream is closed so the next read opens the right file.
            if (streamElement >= fileEntryCounts[stream]) {
                stream++; // next stream index
                streamElement = 0; // first element of the new stream
                if (input != null) {
                    // This may throw, in which case the exception passes on to the caller of
                    // load() or preloadAll().
                    input.close();
                    input = null;
                }
            }

            // See if according to the flags, this resource applies.
            decodeThisRound = values[counter] == null
                    && (flags[counter] & FLAG_DECODED) != 0;
            // If the raw data isn't present, and the data needs to be read,
            // read it from the input; else, use the kept data.
            boolean readThisRound = rawData[counter] == null
                    && ((flags[counter] & FLAG_CACHED) != 0
                        || decodeThisRound);
            if (readThisRound) {
                // The stream cannot move backwards. An element below the last read position can
                // only be read again after release() resets the position.
                if (counter < rawLoadedUpTo) {
                    throw new IllegalStateException();
                }
                // Determine how many elements to skip: from the start of a
                // newly opened stream, or from the last read position.
                int skipCount = streamElement;
                if (input == null) {
                    // The lookup goes through the String[] class. The paths begin with '/', so
                    // they are resolved from the root of the resource path and not relative to a
                    // package.
                    input = new DataInputStream(
                            resourceFiles.getClass().getResourceAsStream(
                                                         resourceFiles[stream]));
                } else {
                    // The open stream sits just after element rawLoadedUpTo - 1, so only the
                    // elements between it and counter are skipped. For example, if element 5 was
                    // read last, rawLoadedUpTo is 6, and with counter at 9 three elements (6, 7,
                    // 8) are skipped.
                    skipCount = counter - rawLoadedUpTo;
                }
                while (--skipCount >= 0) {
                    // Each stored element begins with its length as an int, so reading that int
                    // and then that many bytes moves past exactly one element without keeping its
                    // data. A skip may move past fewer bytes than asked, so the bytes are read.
                    input.readFully(new byte[input.readInt()]);
                }
                dataBuf = new byte[input.readInt()];
                input.readFully(dataBuf);
                // This records the read position for the next call, which lets that call go on
                // from here instead of reopening the file.
                rawLoadedUpTo = counter + 1;
            } else {
                // Kept raw data is reused without touching the stream, so the read position stays
                // as it is.
                dataBuf = rawData[counter];
            }
            // Keep the raw data if requested
            if ((flags[counter] & FLAG_CACHED) != 0) {
                // Raw data is stored only under FLAG_CACHED. Data read just for decoding is
                // otherwise dropped after decode().
                rawData[counter] = dataBuf;
            }
            if (decodeThisRound) {
                decode(counter, dataBuf);
            }
        } // while counter++ < idx
    }

    /**
     * This is a helper of loadUpTo and get. It handles the decoding, i.e.
     * conversion to Java objects, and stores the result in the cache.
     * @param entryNum The entry number to decode.
     * @param raw The raw data of this specific entry.
     */
    private static void decode(int entryNum, byte[] raw) {
        Object retval;
        switch (types[entryNum]) {
        case TYPE_IMAG:
            // The whole byte array is handed to the platform image decoder, so the stored bytes
            // must hold a complete image in a format the device supports.
            retval = Image.createImage(raw, 0, raw.length);
            break;
        default:
            // Note: Aliasing: The resulting decoded object aliases the 
            //       array stored in the rawData field. This can be
            //       avoided using an additional arraycopy().
            retval = raw;
            break;
        }
        // For type zero this is the same array as the kept raw data, so any change to one also
        // shows up in the other.
        values[entryNum] = retval;
    }

    /**
     * Convenience method that calls System.gc() and Thread.yield(), and then
     * returns.
     */
    public static final void collectGarbage() {
        // The garbage collector is asked to run first, and the current thread then yields so other
        // threads can run.
        System.gc();
        Thread.yield();
    }
}
