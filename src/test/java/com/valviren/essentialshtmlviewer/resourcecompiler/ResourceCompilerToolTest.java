/*
 * Runs the tool end to end on manifests written into a temporary directory and checks the written
 * files, the printed messages and the exit codes. Most tests write their inputs with write, run
 * the tool through compile (which calls run), then read results back with read. run stores the
 * exit code in the exitCode field, so an assertion on it must follow the call whose code it
 * checks. The expected texts pin down output order, CRLF line endings, the leading byte order mark
 * and the -2 and -3 exit codes.
 */
package com.valviren.essentialshtmlviewer.resourcecompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool in a child java process on the built classes, as its users run it, since main
 * calls System.exit.
 */
public class ResourceCompilerToolTest
{
    /**
     * Every file the tool writes is expected to start with this character, so each comparison of
     * whole output includes it.
     */
    private static final String BOM = "\uFEFF";
    /**
     * Resolved against the working directory the tests run in, so the jar must exist there for the
     * optimize tests.
     */
    private static final String CLOSURE_COMPILER = new File("target/closure-compiler.jar").getAbsolutePath();
    
    /**
     * JUnit gives each test a fresh directory, so files written by one test never reach another.
     */
    @TempDir
    File base;
    
    /**
     * Holds the code of the most recent run until the next one replaces it.
     */
    private int exitCode;
    
    /**
     * Writes a file below the base directory; single quotes in the text stand for double quotes.
     */
    private void write(String path, String text) throws IOException
    {
        File file = new File(base, path);
        // Creates missing parent folders so nested paths such as js/b/sub/deep.js can be written
        // in one call.
        file.getParentFile().mkdirs();
        // Swapping quotes lets JSON be written without escaping, so a literal single quote cannot
        // be written this way; the bytes are UTF-8 with no byte order mark.
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }
    
    private String read(String path) throws IOException
    {
        // Decoding as UTF-8 keeps a leading byte order mark as the single character that BOM
        // holds.
        return new String(Files.readAllBytes(new File(base, path).toPath()), StandardCharsets.UTF_8);
    }
    
    /**
     * Runs the tool on base/manifest.json with base as basepath and base/out.js as output, followed
     * by the given switches; returns what it printed and keeps its exit code.
     */
    private String compile(String profile, String... switches) throws Exception
    {
        // The four positional arguments are manifest, base path, profile name and output file, and
        // switches follow them.
        List<String> args = new ArrayList<String>(Arrays.asList(new File(base, "manifest.json").getPath(),
            base.getPath(), profile, new File(base, "out.js").getPath()));
        args.addAll(Arrays.asList(switches));
        return run(args.toArray(new String[0]));
    }
    
    private String run(String... args) throws Exception
    {
        // Starts the same JVM with this test's classpath, so the child runs the freshly built tool
        // together with its libraries.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), ResourceCompilerTool.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts every message, stack traces included, into the returned
        // text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so the child cannot stall on a full pipe while
        // the test waits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The process reports System.exit(-2) as 254; the cast turns it back into -2.
        exitCode = (byte)process.waitFor();
        return output;
    }
    
    @Test
    public void compilesScriptsResourcesAndDictionariesInManifestOrder() throws Exception
    {
        // One scripts entry is a recursive pattern and one holds two paths split by a semicolon;
        // the expected output shows each entry expanded in place and in list order.
        write("manifest.json", "{'profiles': {'Main': {'scripts': ['js/b/**.js', 'js/a/*.js;js/c.js'],"
            + " 'resources': ['templates/main/View.html'], 'dictionaries': [{'name': 'Strings', 'path': 'dict/*.json'}]}}}");
        write("js/b/sub/deep.js", "deep();\n");
        write("js/a/one.js", "one();\n");
        // Sits beside one.js but fails *.js, so skip(); must not appear.
        write("js/a/skip.txt", "skip();\n");
        // Has no trailing newline, yet the expected output still ends it with CRLF.
        write("js/c.js", "c();");
        write("templates/main/View.html", "<p>");
        write("dict/a.json", "{'a': 1}");
        write("dict/b.json", "{'b': 2}");
        
        compile("Main");
        
        assertEquals(0, exitCode);
        // Script line breaks become CRLF, the resource is named by its path below base with dots
        // for slashes and carries base64 text, and both dictionary files merge into one Strings
        // object.
        assertEquals(BOM + "deep();\r\none();\r\nc();\r\n"
            + "valviren.framework.registerResource(\"templates.main.View.html\", \"PHA+DQo=\");\r\n"
            + "valviren.framework.registerDictionary(\"Strings\", {\"a\":1,\"b\":2});\r\n", read("out.js"));
    }
    
    @Test
    public void libraryProfileEndsWithDownloadLine() throws Exception
    {
        write("manifest.json", "{'profiles': {'Lib': {'library': true, 'scripts': ['lib.js']}}}");
        write("lib.js", "lib();");
        
        compile("Lib");
        
        assertEquals(0, exitCode);
        // A library profile adds a blank line and then a notifyLibraryDownload call that names the
        // profile.
        assertEquals(BOM + "lib();\r\n\r\nvalviren.framework.notifyLibraryDownload(\"Lib\");\r\n", read("out.js"));
    }
    
    @Test
    public void headersBecomeCommentBlocksWithoutCommentSyntax() throws Exception
    {
        write("manifest.json", "{'profiles': {'Main': {'headers': ['license.txt'], 'scripts': ['app.js']}}}");
        // The expected block drops the comment delimiters from the header and indents each line
        // with a tab.
        write("license.txt", "Licence /*text*/\nLine two");
        write("app.js", "app();");
        
        compile("Main");
        
        assertEquals(0, exitCode);
        assertEquals(BOM + "/*\r\n\tLicence text\r\n\tLine two\r\n*/\r\n\r\napp();\r\n", read("out.js"));
    }
    
    @Test
    public void badArgumentsAndUnknownProfileExitMinusTwo() throws Exception
    {
        // Three positional arguments are one fewer than the four that compile passes.
        String output = run("only", "three", "args");
        assertEquals(-2, exitCode);
        assertTrue(output.startsWith("Call to resource compiler contained invalid number of arguments."), output);
        assertTrue(output.contains("Usage: java -jar"), output);
        
        // --msbuild is not counted as a positional argument, but it still switches the error to
        // the MSBuild prefix.
        output = run("only", "--msbuild", "three", "args");
        assertEquals(-2, exitCode);
        assertTrue(output.startsWith("ResourceCompilerTool : error : Call to resource compiler contained invalid number of arguments."), output);
        
        // The profiles object exists but lacks Missing, which matches the -2 exit in
        // Compiler.Compile, and no out.js may be left.
        write("manifest.json", "{'profiles': {'Main': {}}}");
        output = compile("Missing");
        assertEquals(-2, exitCode);
        assertTrue(output.contains("Missing"), output);
        assertFalse(new File(base, "out.js").exists());
    }
    
    @Test
    public void optimizeMinifiesAndKeepsHeader() throws Exception
    {
        write("manifest.json", "{'profiles': {'Main': {'headers': ['license.txt'], 'scripts': ['app.js']}}}");
        write("license.txt", "Licence");
        // The comment and long parameter names give the minifier something to remove, while the
        // assertions expect function add( to survive.
        write("app.js", "// Adds two numbers.\nfunction add(firstNumber, secondNumber)\n{\n"
            + "    var totalOfNumbers = firstNumber + secondNumber;\n    return totalOfNumbers;\n}\nalert(add(1, 2));\n");
        
        compile("Main", "--optimize", CLOSURE_COMPILER);
        
        assertEquals(0, exitCode);
        String output = read("out.js");
        assertTrue(output.startsWith(BOM + "/*\r\n\tLicence\r\n*/\r\n\r\n"), output);
        assertFalse(output.contains("Adds two numbers"), output);
        assertFalse(output.contains("firstNumber"), output);
        assertTrue(output.contains("function add("), output);
        // The temporary file beside the output must be gone after a successful run.
        assertFalse(new File(base, "out.js.tmp").exists());
    }
    
    @Test
    public void optimizeFailuresLeaveNoOutput() throws Exception
    {
        write("manifest.json", "{'profiles': {'Main': {'scripts': ['app.js']}}}");
        // Deliberately invalid script, so the second optimize run fails.
        write("app.js", "var x = ;");
        
        // A jar path that does not exist exits -2 before any output is written.
        String output = compile("Main", "--optimize", new File(base, "missing.jar").getPath());
        assertEquals(-2, exitCode);
        assertTrue(output.contains("Unable to find Closure Compiler"), output);
        assertFalse(new File(base, "out.js").exists());
        
        // With the real jar, the syntax error prints ERROR - lines and exits -3, leaving neither
        // the output nor the temporary file.
        output = compile("Main", "--optimize", CLOSURE_COMPILER);
        assertEquals(-3, exitCode);
        assertTrue(output.contains("ERROR - "), output);
        assertTrue(output.contains("Closure Compiler encountered an error."), output);
        assertFalse(new File(base, "out.js").exists());
        assertFalse(new File(base, "out.js.tmp").exists());
    }
    
    @Test
    public void exportWritesMergedDictionaries() throws Exception
    {
        // Strings merges two files in order, so the shared value from 2.json replaces the one from
        // 1.json and a warning is printed; Other has one file.
        write("manifest.json", "{'profiles': {'Main': {'dictionaries': [{'name': 'Strings', 'path': 'strings/**.json'},"
            + " {'name': 'Other', 'path': 'other.json'}]}}}");
        write("strings/1.json", "{'hello': 'Hi', 'shared': 'first'}");
        write("strings/2.json", "{'shared': 'second'}");
        write("other.json", "{'x': 1}");
        
        String output = compile("Main", "--export", new File(base, "export/dir").getPath());
        
        assertEquals(0, exitCode);
        assertTrue(output.contains("Warning: Overwriting previous value of 'shared' property in dictionary named 'Strings'."), output);
        // The merged Strings file is rewritten with CRLF and a five-space indent, while
        // Other.json, built from one file, keeps its source text.
        assertEquals(BOM + "{\r\n     \"shared\": \"second\",\r\n     \"hello\": \"Hi\"\r\n}", read("export/dir/Strings.json"));
        assertEquals(BOM + "{\"x\": 1}", read("export/dir/Other.json"));
    }
    
    @Test
    public void invalidDictionaryExitsMinusThreeNamingTheFile() throws Exception
    {
        write("manifest.json", "{'profiles': {'Main': {'dictionaries': [{'name': 'Strings', 'path': 'bad.json'}]}}}");
        // Not valid JSON; the message must give the file's canonical path.
        write("bad.json", "{ not json");
        
        String output = compile("Main");
        
        assertEquals(-3, exitCode);
        assertTrue(output.contains("The file at " + new File(base, "bad.json").getCanonicalPath() + " appears to contain invalid JSON."), output);
        assertFalse(new File(base, "out.js").exists());
    }
}
