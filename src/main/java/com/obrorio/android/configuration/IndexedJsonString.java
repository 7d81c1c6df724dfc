package com.obrorio.android.configuration;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IndexedJsonString class keeps a json string together with indexes that map each value to its offset in the
 * string, so that changes can be applied to the string in place.
 */
public class IndexedJsonString {
    /**
     * The actual json string.
     */
    private StringBuilder str;
    /**
     * The root value index.
     */
    private ValueIndex rootIndex;

    /**
     * Creates a new instance of empty indexed json object ("{}").
     */
    public IndexedJsonString() {
        super();
        this.str = new StringBuilder();
        this.rootIndex = new ValueIndex();
        try {
            // An empty JSONObject is not expected to throw, so the exception is only logged and
            // the instance stays at "{}".
            buildIndexedJsonString(this.str, new JSONObject(), this.rootIndex);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new instance of indexed json object and build the index using object specified.
     *
     * @param obj
     *            the object to be indexed
     *
     * @throws JSONException
     *             on json parsing/building error.
     */
    public IndexedJsonString(Object obj) throws JSONException {
        this.str = new StringBuilder();
        this.rootIndex = new ValueIndex();
        buildIndexedJsonString(this.str, obj, this.rootIndex);
    }

    /**
     * Builds indexed json string to particular string builder containing built index.
     *
     * @param result
     *            the string builder to build to, must not be null.
     * @param obj
     *            the json object to be indexed
     * @param objIndex
     *            the output object index
     *
     * @throws JSONException
     *             on json parsing/building error
     */
    public static void buildIndexedJsonString(StringBuilder result, Object obj, ValueIndex objIndex)
            throws JSONException {
        int startIdx = result.length();
        // Reset first because the same node may be reused; only a JSONObject sets it back to true.
        objIndex.isJsonObject = false;
        if (obj == null || obj == JSONObject.NULL) {
            result.append("null");
        }
        else if (obj instanceof JSONObject) {
            JSONObject jobj = (JSONObject) obj;
            objIndex.isJsonObject = true;
            result.append("{");
            Iterator<String> keyIter = jobj.keys();
            boolean isFirst = true;
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                KeyValuePairIndex keyValueChildIndex = new KeyValuePairIndex();
                keyValueChildIndex.parent = objIndex;
                // Offsets are stored relative to the enclosing value, so an edit only has to shift
                // later siblings and lengthen ancestors, never re-number the whole tree.
                keyValueChildIndex.parentStartOffset = result.length() - startIdx;
                keyValueChildIndex.key = key;
                // The pair starts before its comma, so deleting a pair of a non-first entry also
                // removes the comma that led into it.
                int keyStartPos = result.length();
                String escapedKey = escapeString(key);
                if (!isFirst) result.append(",");
                isFirst = false;
                result.append("\"").append(escapedKey).append("\" : ");
                // The value offset is measured after the separating comma, so for a non-first pair
                // ",\"a\" : " it is 7, counted from the pair start.
                keyValueChildIndex.valueOffset = result.length() - keyStartPos;
                objIndex.children.put(key, keyValueChildIndex);
                keyValueChildIndex.valueIndex = new ValueIndex();
                keyValueChildIndex.valueIndex.parent = keyValueChildIndex;
                buildIndexedJsonString(result, jobj.get(key), keyValueChildIndex.valueIndex);
                // The pair length covers the leading comma, the quoted key, the " : " separator
                // and the value, e.g. 9 for ",\"a\" : 1".
                keyValueChildIndex.length = result.length() - keyStartPos;
            }
            result.append("}");
        }
        else if (obj instanceof String) {
            result.append("\"").append(escapeString(obj.toString())).append("\"");
        }
        else {
            result.append(obj);
        }
        // Length covers the whole value text, braces included, so "{}" has length 2 and the root
        // length always equals the string length.
        objIndex.length = result.length() - startIdx;
    }

    /**
     * This method applied changes to the underlying string and the indexes.
     *
     * @param change
     *            the json object with the changes to be applied to the json
     * @throws JSONException
     *             on json parsing/building error.
     */
    public void applyChange(JSONObject change) throws JSONException {
        doApplyChange(change, this.rootIndex);
    }

    /**
     * Calculates absolute position within an index node.
     *
     * @param n
     *            the node to calculate absolute position for
     * @return absolute position.
     */
    private static int calculateAbsolutePos(IndexNode n) {
        int i;
        if (n == null) i = 0;
        else if (n instanceof ValueIndex) {
            ValueIndex vn = (ValueIndex) n;
            if (vn.parent == null) i = 0;
            else
                i = calculateAbsolutePos(vn.parent) + vn.parent.valueOffset;
        }
        else {
            KeyValuePairIndex idx = (KeyValuePairIndex) n;
            // A pair's position is its parent value's absolute position plus its stored offset, so
            // the walk climbs to the root each time.
            i = calculateAbsolutePos(idx.parent) + idx.parentStartOffset;
        }
        return i;
    }

    /**
     * This method applied changes to the underlying string and the indexes.
     *
     * @param newValue
     *            the changes to be applied to the json - json object or json string/number/boolean
     * @param node
     *            the node to apply changes to
     *
     * @throws JSONException
     *             on json parsing/building error.
     *
     */
    private void doApplyChange(Object newValue, ValueIndex node) throws JSONException {
        KeyValuePairIndex parent = node.parent;
        if (newValue == null || newValue == JSONObject.NULL) {
            // need to remove node and any dependant nodes
            if (parent == null) throw new IllegalStateException("unable to remove the parent node");
            // Removal deletes the whole pair, key and any leading comma, then shrinks every
            // ancestor by the same amount.
            int startIdx = calculateAbsolutePos(parent);
            this.str.delete(startIdx, startIdx + parent.length);
            adjustLength(parent, -parent.length);
            parent.parent.children.remove(parent.key);
            // There's one edge case - removed node is the first one, and there's more nodes left, then the
            // next node may require a comma intro removal. it could be this node starts with a comma
            Iterator<Map.Entry<String, KeyValuePairIndex>> entryIter = parent.parent.children.entrySet().iterator();
            if (entryIter.hasNext()) {
                Map.Entry<String, KeyValuePairIndex> firstEntry = entryIter.next();
                startIdx = calculateAbsolutePos(firstEntry.getValue());
                if (this.str.charAt(startIdx) == ',') {
                    // The leading comma is swapped for a space rather than deleted, so no length
                    // or offset changes and no index needs adjusting.
                    this.str.replace(startIdx, startIdx + 1, " ");
                }
            }
        }
        else if (!(newValue instanceof JSONObject)) {
            // atomic update - rewrite the underlying value and adjust the indexes
            if (parent == null) throw new IllegalStateException("unable to substitute the parent node");
            StringBuilder newResult = new StringBuilder();
            ValueIndex newIndex = new ValueIndex();
            buildIndexedJsonString(newResult, newValue, newIndex);
            int startIdx = calculateAbsolutePos(node);
            // Replacing only the value span leaves the key prefix and the pair's value offset
            // valid.
            this.str.replace(startIdx, startIdx + node.length, newResult.toString());
            int oldLength = node.length;
            int newLength = newIndex.length;
            newIndex.parent = parent;
            parent.valueIndex = newIndex;
            // The new index is given the old length first so that adjustLength applies the delta
            // to it and to every ancestor in one pass.
            newIndex.length = oldLength;
            adjustLength(newIndex, -oldLength + newLength);

        }
        else {
            // the change set is a json object - either it replaces a non-object node, or it is merged into an
            // existing object
            JSONObject newJsonValue = (JSONObject) newValue;
            if (!node.isJsonObject) {
                // need to substitute the entire node
                StringBuilder newValueStr = new StringBuilder();
                ValueIndex newValueIndex = new ValueIndex();
                buildIndexedJsonString(newValueStr, newValue, newValueIndex);
                int startIdx = calculateAbsolutePos(node);
                this.str.delete(startIdx, startIdx + node.length);
                this.str.insert(startIdx, newValueStr.toString());
                // The new node replaces the old in its pair, or as the root; the old node and any
                // of its children drop out of the tree here.
                if (node.parent == null) this.rootIndex = newValueIndex;
                else node.parent.valueIndex = newValueIndex;
                newValueIndex.parent = node.parent;

                int oldLength = node.length;
                int newLength = newValueIndex.length;

                // Same trick as the atomic path: seed the old length so the delta walk reaches the
                // node and all its ancestors.
                newValueIndex.length = oldLength;
                adjustLength(newValueIndex, -oldLength + newLength);
            }
            else {
                // now - going through the json value and merge with existing indexes
                Iterator<String> keyIter = newJsonValue.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    KeyValuePairIndex childIndex = node.children.get(key);
                    if (childIndex != null) {
                        // for existing indexes apply changes to the named child
                        doApplyChange(newJsonValue.get(key), childIndex.valueIndex);
                    }
                    else {
                        // for new keys, make indexes for new keys.
                        Object val = newJsonValue.get(key);
                        // A null for a key that is not present has nothing to delete, so it is
                        // skipped rather than written as "null".
                        if (val == null || val == JSONObject.NULL) {
                            continue;
                        }
                        StringBuilder newValueStr = new StringBuilder();
                        ValueIndex newValueIndex = new ValueIndex();
                        buildIndexedJsonString(newValueStr, newJsonValue.get(key), newValueIndex);
                        StringBuilder keyPrefix = new StringBuilder();
                        // The comma is needed only when the object already has a pair; "{}" gets
                        // the first pair without one.
                        if (node.children.size() != 0) keyPrefix.append(", ");
                        keyPrefix.append("\"").append(escapeString(key)).append("\": ");
                        newValueStr.insert(0, keyPrefix.toString());
                        // Inserting one before the node end places the new pair just in front of
                        // the closing brace.
                        int insertIdx = calculateAbsolutePos(node) + node.length - 1;
                        this.str.insert(insertIdx, newValueStr.toString());
                        // now need to create a new index value
                        KeyValuePairIndex newChildIndex = new KeyValuePairIndex();
                        // Offset from the object start to its closing brace, which is where the
                        // pair was written.
                        newChildIndex.parentStartOffset = node.length - 1;
                        newChildIndex.parent = node;
                        // The pair starts at zero length so that adjustLength sets it to the full
                        // inserted text and passes that amount up to all ancestors.
                        newChildIndex.length = 0;
                        newChildIndex.valueIndex = newValueIndex;
                        newValueIndex.parent = newChildIndex;
                        // The value offset includes the comma and space when present, e.g. 8 for
                        // ", \"k\": ".
                        newChildIndex.valueOffset = keyPrefix.length();
                        newChildIndex.key = key;
                        node.children.put(key, newChildIndex);
                        adjustLength(newChildIndex, newValueStr.length());
                    }
                }

            }
        }
    }

    /**
     * Call this method for a value node (index that affects the underlying string) length adjustment, this will also
     * adjust the parent nodes.
     *
     * @param newChildIndex
     *            the value node to adjust
     * @param lengthDelta
     *            lengthDelta, could be negative or positive
     */
    private void adjustLength(ValueIndex newChildIndex, int lengthDelta) {
        // Zero deltas stop early; the walk ends at the root value, whose parent is null.
        if (newChildIndex == null || lengthDelta == 0) return;
        newChildIndex.length += lengthDelta;
        adjustLength(newChildIndex.parent, lengthDelta);
    }

    /**
     * Call this method for a key-value node (index that affects underlying string) length adjustment, this will also
     * adjust the parent value node.
     *
     * @param newChildIndex
     *            the key-value node to adjust
     * @param lengthDelta
     *            lengthDelta, could be negative or positive
     */
    private void adjustLength(KeyValuePairIndex newChildIndex, int lengthDelta) {
        if (newChildIndex == null || lengthDelta == 0) return;
        newChildIndex.length += lengthDelta;
        boolean found = false;
        // Only siblings after the changed pair move, because their offsets are relative to the
        // parent start; earlier ones keep theirs.
        for (KeyValuePairIndex sibling : newChildIndex.parent.children.values()) {
            if (sibling == newChildIndex) {
                found = true;
                continue;
            }
            if (found) {
                // with adjustment of children indexes they will be automatically adjusted
                sibling.parentStartOffset += lengthDelta;
            }
        }
        // Going up to the parent value keeps the chain going until the root length again matches
        // the string.
        adjustLength(newChildIndex.parent, lengthDelta);
    }

    @Override
    public String toString() {
        return this.str.toString();
    }

    /**
     * This method returns a debug index string
     *
     * @return the debug index string
     */
    String toDebugIndexString() {
        return this.rootIndex.toDebugString(2);
    }

    /**
     * Escapes a java string for use inside a json string (control characters to sequences and so)
     *
     * @param rawValue
     *            the raw value to escape
     * @return the escaped string
     */
    public static String escapeString(String rawValue) {
        StringBuilder out = new StringBuilder();
        char c;
        int length = rawValue.length();
        for (int i = 0; i < length; i++) {
            c = rawValue.charAt(i);
            switch (c) {
                case '\"':
                    out.append("\\\"");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\\':
                // The forward slash is escaped too; JSON readers accept "\/" as "/".
                case '/':
                    out.append('\\').append(c);
                    break;
                default:
                    if (c <= 0x1F) {
                        out.append(String.format("\\u%04x", (int) c));
                    }
                    else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * This is a base class for all index nodes
     */
    private static abstract class IndexNode {
        int length;
        Integer debugId;
        /**
         * Shared across all nodes, so debug ids are unique per process rather than per tree.
         */
        static int debugIdCounter;

        public String toDebugString(int offset) {
            if (this.debugId == null) {
                // Ids are assigned lazily on first print, so a node's id reflects print order, not
                // creation order.
                this.debugId = ++debugIdCounter;
            }
            StringBuilder ret = new StringBuilder();
            String str = debugOffset(offset);
            ret.append(str).append(calculateAbsolutePos(this)).append(";\n");
            ret.append(str).append("length=").append(this.length).append(";\n");
            ret.append(str).append("debugId=").append(this.debugId).append(";\n");
            return ret.toString();
        }

        protected String debugOffset(int offset) {
            StringBuilder ret = new StringBuilder();
            for (int i = 0; i < offset; i++) {
                ret.append(".");
            }
            return ret.toString();
        }
    }

    /**
     * Key value pair index node
     */
    private static class KeyValuePairIndex extends IndexNode {
        /**
         * the start offset within the parent value - absolute position of parent + this.parentStartOffset =
         * absolute position
         */
        int parentStartOffset;
        /**
         * the parent index
         */
        ValueIndex parent;
        /**
         * the key
         */
        String key;
        /**
         * the value offset relative to the start of this key-value pair
         */
        int valueOffset;
        /**
         * the index of the value
         */
        ValueIndex valueIndex;

        @Override
        public String toDebugString(int offset) {
            StringBuilder ret = new StringBuilder(super.toDebugString(offset));
            String str = debugOffset(offset);
            ret.append(str).append("parent.debugId=").append(parent == null ? "null" : parent.debugId).append(";\n");
            ret.append(str).append("parentStartOffset=").append(parentStartOffset).append(";\n");
            ret.append(str).append("key=").append(key).append(";\n");
            ret.append(str).append("valueOffset=").append(valueOffset).append(";\n");
            ret.append(str).append("valueIndex=\n").append(valueIndex.toDebugString(offset + 2)).append(";\n");
            return ret.toString();
        }
    }

    /**
     * Value index node
     */
    private static class ValueIndex extends IndexNode {
        /**
         * the child indexes to named children in this node
         */
        LinkedHashMap<String, KeyValuePairIndex> children = new LinkedHashMap<String, KeyValuePairIndex>();
        /**
         * the parent index if any
         */
        KeyValuePairIndex parent;
        /**
         * true - this value index points to the json object, false - the value is a string/number/boolean
         */
        boolean isJsonObject;

        @Override
        public String toDebugString(int offset) {
            StringBuilder ret = new StringBuilder(super.toDebugString(offset));
            String str = debugOffset(offset);
            ret.append(str).append("isJsonObject=").append(isJsonObject).append(";\n");
            ret.append(str).append("parent.debugId=").append(parent == null ? "null" : parent.debugId).append(";\n");
            for (Map.Entry<String, KeyValuePairIndex> e : children.entrySet()) {
                ret.append(str).append("child=\n").append(e.getValue().toDebugString(offset + 2));
            }
            return ret.toString();
        }
    }
}
