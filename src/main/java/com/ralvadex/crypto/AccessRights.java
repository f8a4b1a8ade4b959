/*
 * Models a set of permissions as bit flags packed into one int, with six named bits from READ (1)
 * to REMOVE (32). Values come in as raw ints, lists of ints or numeric strings, or comma-separated
 * names through fromString. They go out as the bare int (the only JSON form, through getRights),
 * as a list of names, or as a comma-joined string. The setters, clearers and set operations change
 * the one rights field in place, so every holder of a shared instance sees the change.
 */
package com.ralvadex.crypto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulation of access rights. For a full set of access rights, the value is limited to short (16 bits).
 */
@JsonIgnoreProperties({"readable", "writable", "downloadable", "sharable", "lockable", "removable", "rightsStrings"})
public class AccessRights {
    public static final int NONE = 0;
    // Each named right owns one bit: READ 1, WRITE 2, DOWNLOAD 4, SHARE 8, LOCK 16, REMOVE 32.
    public static final int READ = 1;
    public static final int WRITE = 1 << 1;
    public static final int DOWNLOAD = 1 << 2;
    public static final int SHARE = 1 << 3;
    public static final int LOCK = 1 << 4;
    public static final int REMOVE = 1 << 5;

    // a list of all possible rights.
    public static final int[] ALL_RIGHTS = {READ, WRITE, DOWNLOAD, SHARE, LOCK, REMOVE};

    // FULL sets all 16 low bits, so it also sets bits 6 to 15, which have no name; every isX test
    // still reports its right as present.
    public static final int FULL = 0xFFFF;

    private int rights;

    public AccessRights() {
        this.rights = 0;
    }

    // A single int argument resolves to this constructor rather than the varargs one, since Java
    // tries non-varargs overloads first.
    public AccessRights(int rights) {
        this.rights = rights;
    }

    // ORs the given flags together, and null or no arguments leave NONE. Example: (READ, SHARE)
    // gives 1 | 8 = 9.
    public AccessRights(int... myRights) {
        this.rights = 0;
        if (myRights == null || myRights.length == 0) {
        } else {
            for (int i = 0; i < myRights.length; i++) {
                this.rights |= myRights[i];
            }
        }
    }

    // Parses a decimal integer; any failure, including null or a name such as "READ", yields NONE.
    public AccessRights(String value) {
        this.rights = 0;
        try {
            this.rights = Integer.parseInt(value);
        } catch (Exception e) {
            this.rights = 0;
        }
    }

    // ORs each parsed number, but one unparseable element resets the whole result to NONE instead
    // of keeping the elements before it.
    public AccessRights(String... myRights) {
        this.rights = 0;
        if (myRights == null || myRights.length == 0) {
        } else {
            try {
                for (int i = 0; i < myRights.length; i++) {
                    this.rights |= Integer.parseInt(myRights[i]);
                }
            } catch (Exception e) {
                this.rights = 0;
            }
        }
    }

    // Jackson writes the whole object as this bare int.
    @JsonValue
    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public boolean isReadable() {
        return (rights & READ) != 0;
    }

    public boolean isWritable() {
        return (rights & WRITE) != 0;
    }

    public boolean isDownloadable() {
        return (rights & DOWNLOAD) != 0;
    }

    public boolean isSharable() {
        return (rights & SHARE) != 0;
    }

    public boolean isLockable() {
        return (rights & LOCK) != 0;
    }

    public boolean isRemovable() {
        return (rights & REMOVE) != 0;
    }

    public boolean isNone() { return rights == NONE; }

    public void setReadable() {
        rights |= READ;
    }

    public void setWritable() {
        rights |= WRITE;
    }

    public void setDownloadable() {
        rights |= DOWNLOAD;
    }

    public void setSharable() {
        rights |= SHARE;
    }

    public void setLockable() {
        rights |= LOCK;
    }

    public void setRemovable() {
        rights |= REMOVE;
    }

    public void clearReadable() {
        rights &= ~READ;
    }

    public void clearWritable() {
        rights &= ~WRITE;
    }

    public void clearDownloadable() {
        rights &= ~DOWNLOAD;
    }

    public void clearSharable() {
        rights &= ~SHARE;
    }

    public void clearLockable() {
        rights &= ~LOCK;
    }

    public void clearRemovable() {
        rights &= ~REMOVE;
    }

    // Adds every bit of other; other must not be null.
    public void unionWith(AccessRights other) {
        rights |= other.getRights();
    }

    // Keeps only the bits set in both values, e.g. 3 intersected with 9 leaves 1.
    public void intersectWith(AccessRights other) {
        rights &= other.getRights();
    }


    /**
     * if this access rights includes the "other" access rights.
     */
    public boolean includes(AccessRights other) {
        // True when other adds no bit this lacks, i.e. other is a subset. Example: with rights 3
        // (READ|WRITE) and other 1, 3 | 1 = 3, so true; other 4 gives 7, so false. Every value
        // includes NONE.
        return (rights | other.getRights()) == rights;
    }

    // Mirror of includes: true when every bit set here is also set in other.
    public boolean includedBy(AccessRights other) {
        return (rights | other.getRights()) == other.getRights();
    }

    public static AccessRights none() {
        return new AccessRights(NONE);
    }

    public static AccessRights read() {
        return new AccessRights(READ);
    }

    public static AccessRights write() {
        return new AccessRights(WRITE);
    }

    public static AccessRights download() {
        return new AccessRights(DOWNLOAD);
    }

    public static AccessRights lock() {
        return new AccessRights(LOCK);
    }

    public static AccessRights remove() {
        return new AccessRights(REMOVE);
    }

    public static AccessRights readAndWrite() { return new AccessRights(READ | WRITE); }

    public static AccessRights full() {
        return new AccessRights(FULL);
    }

    // Splits on commas and matches exact upper-case names with no trimming, so "READ, WRITE" drops
    // " WRITE", and unknown tokens are skipped. "FULL" anywhere returns full() at once. Example:
    // "READ,SHARE" gives 9, while null or "" gives NONE.
    public static AccessRights fromString(String values) {
        if(values == null) {
            return none();
        }

        String[] vs = values.split(",");
        int rights = 0;
        for(String v : vs) {
            if(v.equals("READ")) {
                rights |= READ;
                continue;
            }

            if(v.equals("WRITE")) {
                rights |= WRITE;
                continue;
            }

            if(v.equals("DOWNLOAD")) {
                rights |= DOWNLOAD;
                continue;
            }

            if(v.equals("SHARE")) {
                rights |= SHARE;
                continue;
            }

            if(v.equals("LOCK")) {
                rights |= LOCK;
                continue;
            }

            if(v.equals("REMOVE")) {
                rights |= REMOVE;
                continue;
            }

            if(v.equals("FULL")) {
                return full();
            }
        }

        return new AccessRights(rights);
    }

    // Lists names only for the six named bits, in bit order, so FULL yields all six names and bits
    // above REMOVE never appear.
    public List<String> getRightsStrings() {
        List<String> list = new LinkedList<>();
        if (isReadable()) {
            list.add("READ");
        }

        if (isWritable()) {
            list.add("WRITE");
        }

        if (isDownloadable()) {
            list.add("DOWNLOAD");
        }

        if (isSharable()) {
            list.add("SHARE");
        }

        if (isLockable()) {
            list.add("LOCK");
        }

        if (isRemovable()) {
            list.add("REMOVE");
        }

        return list;
    }

    @Override
    public String toString() {
        List<String> list = getRightsStrings();
        // An empty list means no named bit is set, so a value holding only unnamed bits, such as
        // 64, also prints NONE.
        if(list.size() == 0) {
            return "NONE";
        }

        StringBuilder sb = new StringBuilder();
        for(String s : list) {
            if(sb.length() > 0) {
                sb.append(',');
            }
            sb.append(s);
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        // Requires an exact class match, so subclasses never compare equal; an Integer with the
        // same value does, e.g. rights 9 equals Integer 9.
        if(obj.getClass() == AccessRights.class) {
            return rights == ((AccessRights) obj).getRights();
        } else if(obj.getClass() == Integer.class) {
            return rights == (int) obj;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same int that equals compares, so equal AccessRights objects share a hash.
        return Integer.hashCode(rights);
    }
}
