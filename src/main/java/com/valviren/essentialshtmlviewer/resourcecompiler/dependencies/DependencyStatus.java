package com.valviren.essentialshtmlviewer.resourcecompiler.dependencies;

/**
 * Result of reading a dependency's file.
 */
public enum DependencyStatus
{
    RESOLVED,
    ERROR
}
