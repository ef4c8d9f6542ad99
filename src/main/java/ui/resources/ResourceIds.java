/*
 * Holds three fixed int identifiers as public constants.
 */
package ui.resources;

public abstract class ResourceIds
{
    public static final int firstId = 2130903082;
    public static final int secondId = 2130903205;
    public static final int thirdId = 2130903236;
}
