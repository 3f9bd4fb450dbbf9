package com.valviren.essentialshtmlviewer.resourcecompiler.dependencies;

/**
 * A JSON file that is merged with the other files of the same dictionary name.
 */
public class DictionaryDependency extends Dependency
{
    private DictionaryInfo dictionaryInfo;
    
    public DictionaryDependency(String path, DictionaryInfo dictionaryInfo)
    {
        super(path);
        // Files with the same DictionaryInfo are merged into one dictionary.
        this.dictionaryInfo = dictionaryInfo;
    }
    
    public DictionaryInfo getDictionaryInfo()
    {
        return dictionaryInfo;
    }
}
