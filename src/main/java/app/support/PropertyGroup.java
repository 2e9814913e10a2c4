/*
 * A named set of properties with nested child groups, forming a tree. clear empties the tree from
 * the leaves up. dump renders any group recursively as indented text, and toString dumps this
 * group from level 0.
 */
package app.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Wrapper to group properties and name the groups.
 */
public class PropertyGroup
{
    /**
     * The name of this group.
     */
    public String name;

    /**
     * Properties for this group.
     */
    public Properties properties;

    /**
     * Children groups.
     */
    public List<PropertyGroup> children;

    /** Creates a new empty group */
    public PropertyGroup()
    {
        this.name = null;
        this.properties = new Properties();
        this.children = new ArrayList<PropertyGroup>();
    }

    /**
     * Clear the configuration.
     */
    public void clear()
    {
        // Each child is cleared before the list is emptied, so a child group still referenced
        // elsewhere is left empty too.
        this.properties.clear();
        for (PropertyGroup child : this.children)
        {
            child.clear();
        }
        this.children.clear();
    }

    /**
     * Returns the amount of children groups.
     *
     * @return The number of child group.
     */
    public final int getChildCount()
    {
        return this.children.size();
    }

    /**
     * Returns the child group that has the specified index.
     *
     * <p></p>
     *
     * This method checks the validity of the index argument.
     *
     * @param index The index of the child group to be returned.
     * @return The child group or {@code null} if the index is invalid.
     */
    public PropertyGroup getChild(int index)
    {
        // An out-of-range index, negative ones included, yields null instead of throwing.
        return ((index >= 0) && (index < this.getChildCount())) ? this.children.get(index) : null;
    }

    /**
     * Checks if this property group is empty.
     *
     * @return {@code true} if there are no child groups and no properties, {@code false} otherwise.
     */
    public boolean isEmpty()
    {
        // A group whose only content is an empty child still counts as non-empty.
        return (this.getChildCount() == 0) && this.properties.isEmpty();

    }

    /**
     * Returns a string representation for this group.
     *
     * @return String representation.
     */
    @Override
    public String toString()
    {
        return this.dump(this, 0);
    }

    /**
     * Returns a formatted string representation of the given {@code group}.
     *
     * @param group The property group.
     * @param level Group's level, used to indent properties and differentiate child groups.
     * @return String representation.
     */
    public final String dump(PropertyGroup group, int level)
    {
        // Each group produces a ruled header with its name, one line per property in sorted key
        // order, every child dumped one level deeper, then a closing rule.
        StringBuilder out = new StringBuilder();

        // Calculate indentation
        StringBuilder indent = new StringBuilder();
        // Two spaces per level, so level 2 puts four spaces before the rules and six before each
        // property line.
        for (int i = 0; i < level; i++)
        {
            indent.append("  ");
        }

        // Calculate group name
        String groupName = group.name;
        if ((groupName == null) || (groupName.length() == 0))
        {
            // A null or empty name is shown as "MAIN".
            groupName = "MAIN";
        }

        out.append(indent);
        out.append("----------------------------------------------\n");
        out.append(indent);
        out.append("GROUP ");
        out.append(groupName);
        out.append("\n");
        out.append(indent);
        out.append("----------------------------------------------\n");
        // Print properties by name
        Properties properties = group.properties;
        // Every key must be a String, or copying into a String array fails with
        // ArrayStoreException.
        String[] propertyNames = properties.keySet().toArray(new String[0]);
        // Sorting makes the output independent of hash order, so keys "b" and "a" print as a, then
        // b.
        Arrays.sort(propertyNames);
        for (String propertyName : propertyNames)
        {
            out.append(indent);
            out.append("  ");
            out.append(propertyName);
            out.append(" = '");
            // Each value is wrapped in single quotes and ends with a semicolon, as in port =
            // '80';.
            out.append(properties.get(propertyName));
            out.append("';\n");
        }

        // Print child groups
        for (int i = 0; i < group.getChildCount(); i++)
        {
            // Recurses on the child with level + 1, so deeper groups get more indentation.
            out.append(this.dump(group.getChild(i), level + 1));
        }

        out.append(indent);
        out.append("----------------------------------------------\n");

        return out.toString();
    }
}
