/*
 * Holds all configuration records in a ConcurrentHashMap from Key to Record and, next to it,
 * remembers the xPath of each record that was removed or cleared. Adding a key again through put
 * or putAll drops its remembered xPath, so the side map lists only keys with a file location that
 * are currently absent. Keys compare by name, owner and domain, and null parts are allowed.
 */
package com.hp.systinet.configuration.file;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FileProperties
 * <p/>
 * Properties map loading from properties file.
 */
public class FileProperties extends ConcurrentHashMap<FileProperties.Key, FileProperties.Record> {

    /**
     * Maps a removed key to the xPath its record had; filled by remove and clear, emptied key by
     * key by put and putAll.
     */
    private Map<Key, String> removedPropertiesXPath = new ConcurrentHashMap<Key, String>();
        
    /**
     * Represents <b>value</b> and it's configuration location
     */
    public static class Record {
        /**
         * May hold a Key, in which case FileConfiguration treats the record as a reference to that
         * key's record.
         */
        private Object value;
        private String xPath;

        public Record() {
        }

        /**
         * Constructor without saving configuration location
         */
        public Record(Object value) {
            this.value = value;
        }

        /**
         * Copy constructor
         *
         * @param r copied record
         */
        public Record(Record r) {
            this.value = r.value;
            this.xPath = r.xPath;
        }

        /**
         * Keeps the template's location but swaps in a new value.
         */
        public Record(Record template, Object value) {
            this.value = value;
            this.xPath = template.xPath;
        }
        
        public Record(Record template, Object value, String xPath) {
            this.value = value;
            this.xPath = xPath;
        }

        /**
         * Constructor with configuration location
         */
        public Record(Object value, String xPath) {
            this.value = value;
            this.xPath = xPath;
        }


        public final Object getValue() {
            return value;
        }

        public String getXPath() {
            return xPath;
        }

        public void setXPath(String xPath) {
            this.xPath = xPath;
        }

        @Override
        public String toString() {
            // Returns null, not the text "null", when the value is null.
            return value == null ? null : value.toString();
        }
    }


    /**
     * Key to Properties in the mapping sense
     */
    public static class Key {
        private final String name;
        private final String ownerName;
        private final String domain;

        public Key() {
            name = null;
            ownerName = null;
            domain = null;
        }

        public Key(final String name, final String domain, final String ownerName) {
            this.name = name;
            this.ownerName = ownerName;
            this.domain = domain;
        }

        public Key(final Key template, final String name) {
            this.name = name;
            this.ownerName = template.ownerName;
            this.domain = template.domain;
        }

        public String getName() {
            return name;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public String getDomain() {
            return domain;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Key other = (Key) obj;
            if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
                return false;
            }
            if ((this.ownerName == null) ? (other.ownerName != null) : !this.ownerName.equals(other.ownerName)) {
                return false;
            }
            if ((this.domain == null) ? (other.domain != null) : !this.domain.equals(other.domain)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal keys hash alike; a Key with all
            // fields null gives 7*43 = 301, then 12943, then 556549.
            int hash = 7;
            hash = 43 * hash + (this.name != null ? this.name.hashCode() : 0);
            hash = 43 * hash + (this.ownerName != null ? this.ownerName.hashCode() : 0);
            hash = 43 * hash + (this.domain != null ? this.domain.hashCode() : 0);
            return hash;
        }

        @Override
        public String toString() {
            // For example name "a", owner "u" and domain "d" give "a USER: u DOMAIN: d"; a null
            // name prints "null".
            final StringBuilder sb = new StringBuilder(String.valueOf(name));
            if (ownerName != null) {
                sb.append(" USER: ").append(ownerName);
            }
            if (domain != null) {
                sb.append(" DOMAIN: ").append(domain);
            }
            return sb.toString();
        }


    }

    public Map<Key, String> getRemovedPropertiesXPath() {
        return removedPropertiesXPath;
    }

    @Override
    public Record put(Key key, Record value) {
        // Cleared first, so a key that is set again no longer counts as removed.
        this.removedPropertiesXPath.remove(key);
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends Key, ? extends Record> m) {
        for(Key key: m.keySet()){
            this.removedPropertiesXPath.remove(key);
        }
        super.putAll(m);
    }

    @Override
    public Record remove(Object key) {
        Record record = super.remove(key);
        // A record without an xPath is not remembered; a non-null record means the argument
        // matched a stored Key, so the cast holds.
        if(record != null && record.xPath != null){
            this.removedPropertiesXPath.put((Key)key, record.xPath);
        }
        return record;
    }

    @Override
    public void clear() {
        // Remembers every xPath before the map is emptied, so clear has the same effect on the
        // side map as removing each key in turn.
        for(Map.Entry<? extends Key, ? extends Record> entry : super.entrySet()){
            Record record = entry.getValue();
            if(record != null && record.xPath != null){
                this.removedPropertiesXPath.put(entry.getKey(), record.xPath);
            }
        }
        super.clear();
    }
}
