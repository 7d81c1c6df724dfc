package com.obrorio.android.configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides randomized access to a json string. In opposite to {@link org.json.JSONObject}, this class
 * operates on json level, one can set/append/splice values without having to keep the entire json object tree in memory
 */
public class IndexedJsonUtils {
    /**
     * Converts any json value to a string builder, and maintains indexes of each node to a linked list
     *
     * @param result
     *            the result string builder
     * @param obj
     *            the object to convert to a string builder
     * @param objIndex
     *            the index node for the object
     * @param indexes
     *            receives the maintained indexes
     *
     * @throws JSONException
     *             on JSON format issues
     */
    public static void buildIndexedJsonString(StringBuilder result, Object obj, IndexNode objIndex,
            LinkedList<IndexNode> indexes)
            throws JSONException {
        // Positions here are absolute offsets in the string builder, unlike the relative offsets
        // of IndexedJsonString, so edits must shift every later node in the list.
        objIndex.valueStartInclusive = result.length();
        objIndex.isJsonObject = obj instanceof JSONObject;
        // Nodes are added in pre-order, which is also string order, so the list stays sorted by
        // key start.
        indexes.add(objIndex);
        if (obj == null || obj == JSONObject.NULL) {
            result.append("null");
        }
        else if (obj instanceof JSONObject) {
            JSONObject jobj = (JSONObject) obj;
            result.append("{");
            Iterator<String> keyIter = jobj.keys();
            boolean isFirst = true;
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                IndexNode childIndex = new IndexNode();
                childIndex.parent = objIndex;
                // For a child the key start is taken before its comma, so its span includes the
                // comma; the recursive call then sets its value start.
                childIndex.keyStartInclusive = result.length();
                childIndex.childKey = key;
                String escapedKey = escapeString(key);
                if (!isFirst) result.append(",");
                isFirst = false;
                result.append("\"").append(escapedKey).append("\" : ");
                objIndex.children.put(key, childIndex);
                jobj.get(key);
                buildIndexedJsonString(result, jobj.get(key), childIndex, indexes);
            }
            result.append("}");
        }
        else if (obj instanceof String) {
            result.append("\"").append(escapeString(obj.toString())).append("\"");
        }
        else {
            result.append(obj);
        }
        objIndex.valueLength = result.length() - objIndex.valueStartInclusive;
        // For the root the key start is never set and stays 0, so its length is the whole value;
        // for a child it runs from its comma or quote to the end of the value.
        objIndex.length = result.length() - objIndex.keyStartInclusive;
    }

    /**
     * This class is a container for the maintained index
     */
    public static class IndexNode {
        /**
         * child index nodes
         */
        Map<String, IndexNode> children = new HashMap<String, IndexNode>();
        /**
         * true for json objects, meaning this node points to a nested json object
         */
        boolean isJsonObject;
        /**
         * the child key in the parent node
         */
        String childKey;
        /**
         * this node value start offset, inclusive
         */
        int valueStartInclusive;
        /**
         * this node key start offset, inclusive
         */
        int keyStartInclusive;
        /**
         * this node total length, including the key prefix for child nodes
         */
        int length;
        /**
         * this node value length
         */
        int valueLength;
        /**
         * the parent node (if applicable)
         */
        IndexNode parent;

        @Override
        public String toString() {
            StringBuilder debug = new StringBuilder();
            debug.append("superToString=").append(superToString()).append(";");
            debug.append("keyStartInclusive=").append(keyStartInclusive).append(";");
            debug.append("valueStartInclusive=").append(valueStartInclusive).append(";");
            debug.append("length=").append(length).append(";");
            debug.append("valueLength=").append(valueLength).append(";");
            debug.append("parent.superToString=").append(parent == null ? "null" : parent.superToString()).append(";");
            debug.append("childKey=").append(childKey).append(";");
            debug.append("isJsonObject=").append(isJsonObject).append(";");
            for (Map.Entry<String, IndexNode> e : children.entrySet()) {
                debug.append("child.").append(e.getKey()).append("=").append(e.getValue().toString());
            }
            return debug.toString();
        }

        public String superToString() {
            return super.toString();
        }
    }

    /**
     * Applies a change to the specified string builder and updates the indexes.
     *
     * @param jsonString
     *            the string to be patched
     * @param rootIndex
     *            the index node the change is applied to
     * @param indexes
     *            the indexes to be used
     * @param change
     *            to be applied, the change has the following semantics:
     *            <p>
     *            <table>
     *            <tr>
     *            <td>
     *            <b>Change</b></td>
     *            <td>
     *            <b>Outcome</b></td>
     *            </tr>
     *            <tr>
     *            <td>
     *            "abc"</td>
     *            <td>
     *            converts to non-json string value</td>
     *            </tr>
     *            <tr>
     *            <td>
     *            &quot;123.456&quot;</td>
     *            <td>
     *            converts to a number value</td>
     *            </tr>
     *            <tr>
     *            <td>
     *            "{}"</td>
     *            <td>
     *            converts to JSON object</td>
     *            </tr>
     *            <tr>
     *            <td>
     *            "{"abc":null,"cde" : "fgh", def: "hjk"}"</td>
     *            <td>
     *            deletes existing key abc, adds key cde (value fgh), changes key def to hjk</td>
     *            </tr>
     *            <tr>
     *            <td>
     *            null</td>
     *            <td>
     *            Apply for node - delete the node</td>
     *            </tr>
     *            </table>
     *            <p>
     *            Note: setting a non-object value for a child node that holds a json object is the same as to delete
     *            that node and add the key again.
     *
     * @throws JSONException
     *             if there are problems with the json format.
     */
    public static void applyChange(StringBuilder jsonString, IndexNode rootIndex, LinkedList<IndexNode> indexes,
            Object change)
            throws JSONException {
        // A null change removes the node itself, which throws for the root since it has no parent.
        if (change == null || change == JSONObject.NULL) {
            // just remove the node itself
            removeIndexNode(jsonString, rootIndex, indexes);
        }
        else if (!(change instanceof JSONObject)) {
            // the changed value is not json - either update the atomic node in place or replace the json object node
            if (!rootIndex.isJsonObject) {
                atomicUpdateOfIndexNode(jsonString, rootIndex, indexes, change);
            }
            else {
                IndexNode parent = rootIndex.parent;
                String key = rootIndex.childKey;
                // Parent and key are saved first because removal detaches the node from its
                // parent.
                removeIndexNode(jsonString, rootIndex, indexes);
                addIndexNode(jsonString, parent, indexes, key, change);
            }
        }
        else {
            // we have json object change which could apply to existing or new objects. It could be either
            // the entire root or a particular node.
            JSONObject jsonChange = (JSONObject) change;
            if (!rootIndex.isJsonObject) {
                IndexNode parent = rootIndex.parent;
                removeIndexNode(jsonString, rootIndex, indexes);
                // A non-object node is turned into an empty object under the same key, then the
                // keys of the change are merged into it.
                rootIndex = addIndexNode(jsonString, parent, indexes, rootIndex.childKey, new JSONObject());
            }
            Iterator<String> keyIter = jsonChange.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                IndexNode childIndex = rootIndex.children.get(key);
                if (childIndex == null) {
                    // new node
                    addIndexNode(jsonString, rootIndex, indexes, key, jsonChange.opt(key));
                }
                else {
                    // node found,
                    applyChange(jsonString, childIndex, indexes, jsonChange.opt(key));
                }
            }
        }
    }

    /**
     * Removes an indexNode from the string, updating all indexNodes that are "after" the one removed. In the end of
     * this method toRemove and any of it's children are not part of the index
     *
     * @param jsonString
     *            the json string under maintenance
     * @param toRemove
     *            the indexNode to be deleted
     * @param indexes
     *            the indexes that will be updated
     */
    static void removeIndexNode(StringBuilder jsonString, IndexNode toRemove, LinkedList<IndexNode> indexes) {
        if (toRemove.parent == null) throw new IllegalStateException("cannot remove the root node, are you sane?");
        toRemove.parent.children.remove(toRemove.childKey);
        // Deleting from the key start drops the pair together with its own leading comma.
        boolean hadComma = jsonString.charAt(toRemove.keyStartInclusive) == ',';
        jsonString.delete(toRemove.keyStartInclusive, toRemove.keyStartInclusive + toRemove.length);
        // a removed first pair had no comma, so the next one's comma goes (  {"a" : 1, "b" : 2} -> delete "a" )
        if (!hadComma && toRemove.keyStartInclusive < jsonString.length() && jsonString.charAt(toRemove.keyStartInclusive) == ',') {
            jsonString.replace(toRemove.keyStartInclusive, toRemove.keyStartInclusive + 1, " ");
        }
        int startIdx = toRemove.keyStartInclusive;
        int endIdxExclusive = startIdx + toRemove.length;
        // we check and remove indexes overlaps
        ListIterator<IndexNode> nodeIter = indexes.listIterator();
        while (nodeIter.hasNext()) {
            IndexNode someNode = nodeIter.next();
            // Nodes that start before the removed span and reach its end enclose it, so only their
            // lengths shrink.
            if (someNode.keyStartInclusive < toRemove.keyStartInclusive) {
                // in case we have indexNode that is parent of toRemove
                if (someNode.keyStartInclusive + someNode.length >= endIdxExclusive) {
                    // fix up that node
                    someNode.length -= toRemove.length;
                    someNode.valueLength -= toRemove.length;
                }
            }
            else if (someNode.keyStartInclusive + someNode.length <= endIdxExclusive) {
                // we have index that is a child of the to-remove indexNode, remove the node
                nodeIter.remove();
            }
            else {
                // now we have a node that is not-a-child of toRemove and is after toRemove
                someNode.keyStartInclusive -= toRemove.length;
                someNode.valueStartInclusive -= toRemove.length;
            }
        }
    }

    /**
     * Adds an indexNode to the string, updating all indexNodes that are "after" the one added. In the end of this
     * method the resulting indexNode and it's children are part of the inserted node children (parent's children).
     *
     * @param jsonString
     *            the json string under maintenance
     * @param indexNode
     *            the indexNode to add the key to
     * @param indices
     *            the indexes list to update
     * @param newKey
     *            the new key name
     * @param newValue
     *            the new key value(s)
     *
     * @return the newly added index node
     * @throws JSONException
     *             on invalid input/output.
     */
    static IndexNode addIndexNode(StringBuilder jsonString, IndexNode indexNode, LinkedList<IndexNode> indices,
            String newKey, Object newValue)
            throws JSONException {
        if (!indexNode.isJsonObject) throw new IllegalArgumentException("Cannot add a key into a non-json node");
        // Step 1 - build the string and the indexes of the new value
        StringBuilder newValueStr = new StringBuilder();
        IndexNode newIndex = new IndexNode();
        LinkedList<IndexNode> newIndexes = new LinkedList<IndexNode>();
        buildIndexedJsonString(newValueStr, newValue, newIndex, newIndexes);
        // Step 2 - write and adjust length and index, including child indexes
        String escapedKey = escapeString(newKey);
        StringBuilder keyPrefix = new StringBuilder("\"").append(escapedKey).append("\" : ");
        // A comma is added only when the object already has pairs, so "{}" takes the first pair
        // bare.
        if (indexNode.children.size() > 0) keyPrefix.insert(0, ',');
        // The insertion point is the closing brace of the target object.
        int startIdx = indexNode.keyStartInclusive + indexNode.length - 1;
        // Now adjust all indexes, etc, starting from startIdx
        Iterator<IndexNode> newIter = newIndexes.iterator();
        while (newIter.hasNext()) {
            IndexNode node = newIter.next();
            // Nodes built for the new value hold offsets from zero in a separate builder; this
            // shifts them to their place in the main string.
            node.keyStartInclusive += keyPrefix.length() + startIdx;
            node.valueStartInclusive += keyPrefix.length() + startIdx;
        }
        // The new top node then starts its key span at the prefix, so its length also gains the
        // prefix width.
        newIndex.keyStartInclusive -= keyPrefix.length();
        newIndex.length += keyPrefix.length();
        jsonString.insert(startIdx, keyPrefix);
        jsonString.insert(keyPrefix.length() + startIdx, newValueStr);
        newIndex.childKey = newKey;
        newIndex.parent = indexNode;
        indexNode.children.put(newKey, newIndex);
        // Step 3 - now we need to place new indexes into the index list;
        ListIterator<IndexNode> i = indices.listIterator();
        int delta = keyPrefix.length() + newValueStr.length();
        boolean inserted = false;
        while (i.hasNext()) {
            IndexNode node = i.next();
            if (node.keyStartInclusive < startIdx) {
                // in case we have indexNode that encloses the insertion point
                if (node.keyStartInclusive + node.length > startIdx) {
                    // fix up that node
                    node.length += delta;
                    node.valueLength += delta;
                }
            }
            else {
                if (!inserted && node.keyStartInclusive >= startIdx) {
                    // this is the first node after the insertion point - so we go little backward and insert here
                    i.previous();
                    newIter = newIndexes.iterator();
                    while (newIter.hasNext()) {
                        IndexNode newIdx = newIter.next();
                        i.add(newIdx);
                    }
                    // restore position to where we were
                    i.next();
                    inserted = true;
                }
                if (node.keyStartInclusive >= startIdx) {
                    // now we have a node that is located after the insertion point
                    node.keyStartInclusive += delta;
                    node.valueStartInclusive += delta;
                }
            }
        }
        // With no node after the insertion point, the new nodes go at the end of the list.
        if (!inserted) {
            newIter = newIndexes.iterator();
            while (newIter.hasNext()) {
                IndexNode newIdx = newIter.next();
                indices.add(newIdx);
            }
        }
        return newIndex;
    }

    /**
     * Atomic (non-json object) update of json string
     *
     * @param jsonString
     *            jsonString the string that must be updated
     * @param nodeToUpdate
     *            the index to update
     * @param indices
     *            the indexes to adjust
     * @param newValue
     *            the new value, must not be json object (must be atomic) or null
     */
    static void atomicUpdateOfIndexNode(StringBuilder jsonString, IndexNode nodeToUpdate, LinkedList<IndexNode> indices,
            Object newValue) {
        // JSONObject.NULL is not caught here; it would be written as its text form.
        if (newValue == null) throw new IllegalStateException("use removeIndexNode instead");
        if (newValue instanceof JSONObject) throw new IllegalStateException("not supported");
        if (nodeToUpdate.isJsonObject) throw new IllegalStateException("only for atomic updates");
        String toReplace;
        if (newValue instanceof String) {
            toReplace = "\"" + escapeString(newValue.toString()) + "\"";
        }
        else
            toReplace = newValue.toString();
        jsonString.replace(nodeToUpdate.valueStartInclusive, nodeToUpdate.valueStartInclusive
                + nodeToUpdate.valueLength, toReplace);
        // When the text keeps its length, no other index needs to change.
        if (nodeToUpdate.valueLength != toReplace.length()) {
            // the length changed, so we need to update lengths and start positions
            int delta = toReplace.length() - nodeToUpdate.valueLength;
            // We need to adjust nodeToUpdate and all nodes located after it.
            ListIterator<IndexNode> i = indices.listIterator();
            while (i.hasNext()) {
                IndexNode node = i.next();
                // Nodes starting at or before the updated node that reach it are the node itself
                // and its ancestors, which grow by the delta.
                if (node.keyStartInclusive <= nodeToUpdate.keyStartInclusive) {
                    if (node.keyStartInclusive + node.length > nodeToUpdate.keyStartInclusive) {
                        // fix up that node
                        node.length += delta;
                        node.valueLength += delta;
                    }
                }
                else if (node.keyStartInclusive > nodeToUpdate.keyStartInclusive) {
                    node.keyStartInclusive += delta;
                    node.valueStartInclusive += delta;
                    // we do not update values themselves - it is not a parent.
                }
            }
        }
    }

    /**
     * Escapes a java string for use inside a json string (control characters to sequences and so)
     *
     * @param rawValue
     *            the raw value to escape
     * @return the escaped string
     */
    private static String escapeString(String rawValue) {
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
}
