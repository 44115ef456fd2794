/*
 * Runs shell commands in a /system/bin/sh child process and returns the text the process prints.
 * Both methods feed lines to the shell's standard input, then send "exit". They read the merged
 * stdout and stderr to end of stream before waiting for the process. Each stream they open is
 * pushed on a local stack and closed in reverse order in finally, so wrappers close before the raw
 * streams beneath them. An IOException or interrupt gives an empty string, the same result as a
 * script that prints nothing.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Stack;

public class ExecuteShellUtil {
    private static final String TAG = "ExecuteShellUtil";

    /**
     * Splits the script on newlines and sends each piece as one command to a single shell. For
     * example "cd /data\nls" runs ls inside /data. Every output line comes back with a trailing
     * "\n".
     */
    public static String executeShellScript(String script) {
        Log.i(TAG, "shell script = " + script);
        BufferedWriter bufferedWriter;
        BufferedReader bufferedReader;
        Stack<Closeable> stack = new Stack<>();
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/sh");
            // Merging stderr into stdout lets one reader collect error messages too, and the child
            // cannot stall writing to an error pipe nobody reads.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            OutputStream os = process.getOutputStream();
            stack.push(os);
            OutputStreamWriter writer = new OutputStreamWriter(os);
            bufferedWriter = new BufferedWriter(writer);
            stack.push(bufferedWriter);
            // Each line is flushed at once, so the shell receives it without waiting for the
            // writer's buffer to fill.
            for (String cmd : script.split("\n")) {
                bufferedWriter.write(cmd + "\n");
                bufferedWriter.flush();
            }
            // Without exit the shell would keep reading stdin, readLine would never reach end of
            // stream and the call would hang.
            bufferedWriter.write("exit\n");
            bufferedWriter.flush();
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            stack.push(bufferedReader);
            String line;
            StringBuilder output = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                output.append(line);
                output.append("\n");
            }
            // Output is read to its end before waiting, so the shell never blocks on a full pipe.
            process.waitFor();
            return output.toString();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Stack order closes the reader first, then the buffered writer, then the raw output
            // stream.
            while (!stack.empty()) {
                Closeable resource = stack.pop();
                try {
                    resource.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Follows the same flow as executeShellScript, but reads the commands line by line from the
     * asset named shellName. A missing asset throws IOException before any process starts, and the
     * method then returns "".
     */
    public static String executeShellScriptFile(String shellName, Context context) {
        Log.i(TAG, "shell name = " + shellName);
        BufferedWriter bufferedWriter;
        BufferedReader bufferedReader;
        BufferedReader shellReader;
        Stack<Closeable> stack = new Stack<>();
        try {
            InputStream shellInputStream = context.getAssets().open(shellName);
            stack.push(shellInputStream);
            shellReader = new BufferedReader(new InputStreamReader(shellInputStream));
            stack.push(shellReader);

            ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/sh");
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            OutputStream os = process.getOutputStream();
            stack.push(os);
            OutputStreamWriter writer = new OutputStreamWriter(os);
            bufferedWriter = new BufferedWriter(writer);
            stack.push(bufferedWriter);
            String cmd;
            while ((cmd = shellReader.readLine()) != null) {
                bufferedWriter.write(cmd + "\n");
                bufferedWriter.flush();
            }
            bufferedWriter.write("exit\n");
            bufferedWriter.flush();

            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            stack.push(bufferedReader);
            String line;
            StringBuilder output = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                output.append(line);
                output.append("\n");
            }
            // Output is read to its end before waiting, so the shell never blocks on a full pipe.
            process.waitFor();
            return output.toString();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            while (!stack.empty()) {
                Closeable resource = stack.pop();
                try {
                    resource.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
