/*
 * Turns a resource manifest and a profile into one UTF-8 JavaScript file, then post-processes that
 * file. main first strips the optional switches out of args, storing the Closure Compiler path and
 * the dictionary export directory in static fields, and then requires exactly four positional
 * arguments. The Compiler produces the buffer, which is written to disk with a byte order mark.
 * Optional optimization then rewrites that file in place, and header comments are prepended
 * afterward, so they sit above the optimized code. Dictionary resources can finally be exported as
 * JSON files, and failure paths end the process with a non-zero exit code.
 */
package com.valviren.essentialshtmlviewer.resourcecompiler;

import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.DictionaryDependency;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.DictionaryInfo;
import com.valviren.essentialshtmlviewer.resourcecompiler.dependencies.HeaderDependency;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ResourceCompilerTool
{
    /**
     * Switch names are matched exactly and case-sensitively against each argument, and the same
     * constants feed the usage text.
     */
    public final static String closureCompilerSwitch = "--optimize";
    public final static String dictExportSwitch = "--export";
    public final static String msBuildSwitch = "--msbuild";
    
    /**
     * Set by checkArgsForOptimize; a non-null value both enables optimization and sets the
     * optimize flag passed to Compiler.
     */
    private static String closureCompilerPath = null;
    /**
     * Set by checkArgsForExportDictionary; while it stays null, dictionary export is skipped.
     */
    private static String exportDictionaryDirPath = null;

    public static void main(String[] args) throws IOException
    {
        // Each check scans the current array afresh and returns a shorter copy without its switch,
        // so positions may shift between calls. For example, m b p o --optimize cc.jar --msbuild
        // becomes m b p o --msbuild, and then m b p o.
        args = checkArgsForOptimize(args);
        args = checkArgsForExportDictionary(args);
        args = checkArgsForMsBuild(args);
        boolean optimize = closureCompilerPath != null;
        
        // Anything left over makes the count wrong and exits with -2, such as an unknown switch or
        // a value switch given as the last argument.
        if(args.length != 4)
        {
            Logger.logError("Call to resource compiler contained invalid number of arguments.");
            printUsage();
            System.exit(-2);
        }
        
        // Only the manifest and base paths are canonicalized; the output path is used as given, so
        // a relative one resolves against the working directory.
        String manifestPath = ResourceUtil.convertPathToAbsolute(args[0]);
        String basePath = ResourceUtil.convertPathToAbsolute(args[1]);
        String profileName = args[2];
        String outputPath = args[3];
        
        Compiler compiler = new Compiler(basePath, manifestPath, profileName, optimize);
        StringBuilder compiledBuffer = compiler.Compile();
        
        if(compiler.getContext().isLibrary())
        {
            // Library profiles end with a call that announces the download, named by profile. For
            // example, profile "Foo" appends a CRLF, then
            // valviren.framework.notifyLibraryDownload("Foo"); and another CRLF.
            String line = String.format("%svalviren.framework.notifyLibraryDownload(\"%s\");%s", 
                "\r\n",
                profileName,
                "\r\n");
            compiledBuffer.append(line);
        }
        
        File outputFile = new File(outputPath);
        try
        {
            // Any earlier output is deleted and missing parent directories are created before
            // writing; getParentFile is null for a bare file name, so that case skips mkdirs.
            if(outputFile.exists())
                outputFile.delete();
            
            File directory = outputFile.getParentFile();
            if(directory != null && !directory.exists())
                directory.mkdirs();
            
            // The byte order mark goes onto the raw stream before the writer wraps it, so the file
            // starts with the UTF-8 BOM followed by the encoded text.
            Writer out = new OutputStreamWriter(addUTF8ByteOrderMarks(new FileOutputStream(outputFile)), "UTF-8");
            try{
                out.write(compiledBuffer.toString());
            }finally{
                out.close();
            }
        }
        catch(Exception e)
        {
            Logger.logError("Failed to write file at " + outputFile.getCanonicalPath() + ": " + e.getMessage());
            e.printStackTrace(System.out);
            System.exit(-3);
        }
        
        // Optimization works on the file already on disk and replaces it at the same path.
        if(closureCompilerPath != null)
        {
            optimizeJavascript(closureCompilerPath, outputFile);
        }
        
        // Headers are added after optimization, by reading back the file as it stands at that
        // point.
        addHeaders(compiler.getContext(), outputFile);
        
        if(exportDictionaryDirPath != null)
        {
            try
            {
                exportDictionaries(exportDictionaryDirPath, compiler.getContext().getDictionaryResources());
            }
            catch(Exception e)
            {
                Logger.logError("Failed to export dictionary files: " + e.getMessage());
                e.printStackTrace(System.out);
                System.exit(-3);
            }
        }
        
        // Success exits with 0; the error paths exit with -2 or -3 instead.
        System.exit(0);
    }
    
    private static void printUsage()
    {
        // The usage text shows the last path segment of the running code source; when that segment
        // is empty, as for a location ending in a slash, RCT.jar is shown.
        String path = ResourceCompilerTool.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String filename = path.substring(path.lastIndexOf("/") + 1);
        if(filename == null || filename.trim().length() == 0)
            filename = "RCT.jar";
        
        System.out.println();
        System.out.println(String.format("Usage: java -jar %s manifestpath basepath profile output [%s ccpath] [%s exportdir] [%s]",
            filename, closureCompilerSwitch, dictExportSwitch, msBuildSwitch));
        System.out.println("\tmanifestpath");
        System.out.println("\t\tPath to resource manifest file");
        System.out.println("\tbasepath");
        System.out.println("\t\tBase path to resources directory");
        System.out.println("\tprofile");
        System.out.println("\t\tProfile to generate");
        System.out.println("\toutput");
        System.out.println("\t\tPath to output file");
        System.out.println("\t" + closureCompilerSwitch + " ccpath");
        System.out.println("\t\tOptimizes output JavaScript.");
        System.out.println("\t\tccpath is file path to Google Closure Compiler JAR.");
        System.out.println("\t\tGet Closure Compiler: http://code.google.com/closure/compiler/");
        System.out.println("\t\tClosure Compiler requires Java 1.6 or higher to run.");
        System.out.println("\t" + dictExportSwitch + " exportdir");
        System.out.println("\t\tExports dictionary resources to .json files.");
        System.out.println("\t\texportdir is the directory that .json files will be written to.");
        System.out.println("\t" + msBuildSwitch);
        System.out.println("\t\tProvides error/warning logging formatted for MSBuild/Visual Studio.");
    }
    
    private static String[] checkArgsForOptimize(String[] args)
    {
        for(int i = 0; i < args.length; i++)
        {
            // Null entries are skipped, and the break below means only the first occurrence of the
            // switch is handled.
            if(args[i] == null || !args[i].equals(closureCompilerSwitch))
                continue;
            
            // Found --optimize switch... verify that a ccPath was also provided
            if(i < args.length - 1)
            {
                // The slot after the switch is always dropped along with it; if that slot is null,
                // the path simply stays unset.
                if(args[i+1] != null)
                    closureCompilerPath = args[i+1];
                
                // Copy any other args into a new array
                String[] newArgs = new String[args.length-2];
                // Copies every argument except positions i and i+1, keeping their order; for
                // example, a b --optimize cc d with i=2 yields a b d.
                int pos = 0;
                for(int j = 0; j < args.length; j++)
                {
                    if(j != i && j != i+1)
                        newArgs[pos++] = args[j];
                }
                args = newArgs;
            }
            // When the switch is the final argument, no value follows, so args is returned
            // unchanged and the leftover switch later fails the count check in main.
            break;
        }
        return args;
    }
    
    private static String[] checkArgsForExportDictionary(String[] args)
    {
        for(int i = 0; i < args.length; i++)
        {
            // Follows the same scheme as checkArgsForOptimize, with the following value stored as
            // the export directory.
            if(args[i] == null || !args[i].equals(dictExportSwitch))
                continue;
            
            // Found --export switch... verify that an exportdir was also provided
            if(i < args.length - 1)
            {
                if(args[i+1] != null)
                    exportDictionaryDirPath = args[i+1];
                
                // Copy any other args into a new array
                String[] newArgs = new String[args.length-2];
                int pos = 0;
                for(int j = 0; j < args.length; j++)
                {
                    if(j != i && j != i+1)
                        newArgs[pos++] = args[j];
                }
                args = newArgs;
            }
            break;
        }
        return args;
    }
    
    private static String[] checkArgsForMsBuild(String[] args)
    {
        for(int i = 0; i < args.length; i++)
        {
            if(args[i] == null || !args[i].equals(msBuildSwitch))
                continue;
            
            // This switch takes no value, so only its own slot is removed. The logger format
            // changes as soon as the switch is seen, so later messages, including the argument
            // count error, use it.
            Logger.setMsBuildFormat(true);
            
            // Copy any other args into a new array
            String[] newArgs = new String[args.length-1];
            int pos = 0;
            for(int j = 0; j < args.length; j++)
            {
                if(j != i)
                    newArgs[pos++] = args[j];
            }
            args = newArgs;
            break;
        }
        
        return args;
    }
    
    private static void optimizeJavascript(String closureCompilerPath, File jsFile)
    {
        // Stays 0 on success; -2 marks a missing compiler JAR and -3 any other failure. A non-zero
        // value ends the process only after the temporary file is cleaned up.
        int returnCode = 0;
        
        // Ensure java version >= 1.6
        double javaVersion = getJavaVersion();
        // A runtime below 1.6 only logs a warning and returns, leaving the unoptimized file in
        // place.
        if(javaVersion < 1.6)
        {
            Logger.logWarning("Java version 1.6 or greater is required to use the Closure Compiler.\nThe output JavaScript will not be optimized.");
            return;
        }
        
        File tmpJsFile = null;
        try
        {
            File closureCompiler = new File(closureCompilerPath);
            if(!closureCompiler.exists())
            {
                returnCode = -2;
                throw new Exception(String.format("Unable to find Closure Compiler at %s.", 
                    closureCompiler.getCanonicalPath()));
            }

            // Move the current output JavaScript to a temporary file so the closure compiler
            // can generate a new JS at the location.
            tmpJsFile = new File(jsFile.getCanonicalPath() + ".tmp");
            // The original output is moved to name.tmp and passed to the compiler as input, with
            // the original path as its output target.
            jsFile.renameTo(tmpJsFile);
            
            // The compiler runs in a separate java process with simple optimizations and quiet
            // warnings.
            Process proc = Runtime.getRuntime().exec(new String[] 
                {    "java",
                     "-jar", closureCompiler.getCanonicalPath(),
                     "--js", tmpJsFile.getCanonicalPath(),
                     "--js_output_file", jsFile.getCanonicalPath(),
                     "--compilation_level", "SIMPLE_OPTIMIZATIONS",
                     "--warning_level",  "QUIET"
                });
            
            StreamReader errorReader = new StreamReader(proc.getErrorStream());
            StreamReader outputReader = new StreamReader(proc.getInputStream());
            
            // Both streams are read on this thread before waitFor collects the exit value.
            errorReader.run();
            outputReader.run();
            int exitVal = proc.waitFor();
            
            // Any non-zero exit code is reported as a generic failure.
            if(exitVal != 0)
                throw new Exception("Closure Compiler encountered an error.");
        }
        catch(Exception e)
        {
            Logger.logError("Failed to optimize output JavaScript file: " + e.getMessage());
            e.printStackTrace(System.out);
            // On failure, whatever sits at the output path is deleted.
            if(jsFile != null && jsFile.exists())
                jsFile.delete();
            
            // Keeps the -2 from a missing compiler rather than replacing it with -3.
            if(returnCode == 0)
                returnCode = -3;
        }
        finally
        {
            // The temporary copy is removed whether or not compilation succeeded.
            if(tmpJsFile != null && tmpJsFile.exists())
                tmpJsFile.delete();
        }
        
        if(returnCode != 0)                
            System.exit(returnCode);
    }
    
    private static void exportDictionaries(String exportDictionariesPath, Collection<DictionaryDependency> dictionaryResources) throws Exception
    {
        // One entry comes back per distinct dictionary name, in first-seen order, with later
        // resources' keys overwriting earlier ones.
        Map<DictionaryInfo, JSONObject> dictionaries = ResourceUtil.generateDictionaries(dictionaryResources);
        
        File directory = new File(exportDictionariesPath);                
        if(directory != null && !directory.exists())
            directory.mkdirs();
        
        for(Map.Entry<DictionaryInfo, JSONObject> dictionary : dictionaries.entrySet())
        {
            DictionaryInfo dictInfo = dictionary.getKey();
            String dictionaryName = dictInfo.getDictionaryName();
            JSONObject dictionaryJson = dictionary.getValue();
            String filename = dictionaryName + ".json";
            
            File dictionaryFile = new File(directory, filename);
            // Each dictionary is written to name.json inside the export directory, replacing any
            // existing file.
            if(dictionaryFile.exists())
                dictionaryFile.delete();
            
            
            Writer out = new OutputStreamWriter(addUTF8ByteOrderMarks(new FileOutputStream(dictionaryFile)), "UTF-8");
            try
            {
                // Pretty-printed with an indent factor of 5 per nesting level.
                String jsonOutput = dictionaryJson.toString(5);
                // Use CRLF line endings in the exported JSON.
                jsonOutput = jsonOutput.replace("\n", "\r\n");
                out.write(jsonOutput);
            }
            catch(Exception e)
            {
                Logger.logError("Failed to write file at " + dictionaryFile.getCanonicalPath() + ": " + e.getMessage());
                e.printStackTrace(System.out);
                System.exit(-3);
            }
            finally
            {
                out.close();
            }
        }
    }
    
    private static FileOutputStream addUTF8ByteOrderMarks(FileOutputStream stream) throws IOException
    {
        // Writes the UTF-8 byte order mark ahead of any content and returns the same stream so it
        // can be wrapped.
        stream.write(UnicodeBOMInputStream.BOM.UTF_8.getBytes());
        return stream;
    }
    
    private static void addHeaders(CompilerContext context, File jsFile) throws IOException
    {
        // With no header resources, the file is left exactly as written.
        if(context.getHeaderResources().size() <= 0)
            return;
        
        // Add headers to buffer
        StringBuilder buffer = new StringBuilder();
        for(HeaderDependency hd : context.getHeaderResources())
        {
            StringBuilder commentBlock = new StringBuilder();
            commentBlock.append("/*\r\n");
            String[] lines = hd.getOutputBuffer().split("\r\n");
            for(String line : lines)
            {
                // Add tabs to all lines.. and ensure no comment syntax is in the file (which would cause the comment to be invalid)
                line = line.replace("/*", "");
                line = line.replace("*/", "");
                commentBlock.append("\t");
                commentBlock.append(line);
                commentBlock.append("\r\n");
            }
            commentBlock.append("*/\r\n\r\n");
            buffer.append(commentBlock.toString());
        }
        
        // Add existing contents of JS file to buffer
        FileInputStream jsInputStream = new FileInputStream(jsFile);
        try {
            @SuppressWarnings("resource")
            UnicodeBOMInputStream ubis = new UnicodeBOMInputStream(jsInputStream);
            // The BOM written earlier is skipped so it is not copied into the rebuilt text; the
            // new writer adds a single BOM at the start.
            ubis.skipBOM();
            Scanner scanner = new Scanner(ubis, "UTF-8");
            try {
              // Lines are rejoined with CRLF, so the rewritten content ends with a line break
              // regardless of its previous ending.
              while (scanner.hasNextLine()){
                 buffer.append(scanner.nextLine()).append("\r\n");
              }
            }
            finally{
              scanner.close();
            }
        }
        finally{
            jsInputStream.close();
        }
        
        // Write the buffer contents to out file
        Writer out = new OutputStreamWriter(addUTF8ByteOrderMarks(new FileOutputStream(jsFile)), "UTF-8");
        // Opening the output stream truncated the file, so it now receives the headers first,
        // followed by the previous contents.
        try{
            out.write(buffer.toString());
        }
        catch(Exception e)
        {
            Logger.logError("Failed to write headers to file at " + jsFile.getCanonicalPath() + ": " + e.getMessage());
            e.printStackTrace(System.out);
            System.exit(-3);
        }
        finally
        {
            out.close();
        }
    }
    
    /**
     * Parses the first three characters of java.version as a number, for example "1.8.0_292" gives
     * 1.8. Shorter or unparseable values leave the result at 0, which optimizeJavascript treats as
     * too old.
     */
    private static double getJavaVersion()
    {
        double result = 0;
        try
        {
            String javaVersionStr = System.getProperty("java.version");
            if(javaVersionStr.length() >= 3)
            {
                String substr = javaVersionStr.substring(0, 3);
                result = Double.parseDouble(substr);
            }
        }
        catch(Exception e)
        {} 

        return result; 
    }
}
