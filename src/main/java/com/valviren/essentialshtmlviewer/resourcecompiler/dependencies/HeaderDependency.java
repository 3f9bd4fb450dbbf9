package com.valviren.essentialshtmlviewer.resourcecompiler.dependencies;

/**
 * A file whose text is prepended to the output as a comment block.
 */
public class HeaderDependency extends Dependency
{
    public HeaderDependency(String path)
    {
        // Adds nothing to Dependency; the type alone marks a header.
        super(path);
    }
}
