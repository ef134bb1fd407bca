/*
 * Interactive loop that reads URIs from standard input or an @file, fetches each through the
 * browser and prints the content. Each URI resolves against the URI of the last fetched document.
 * A failed fetch prints its stack trace and the loop goes on; an empty line or end of input stops
 * it.
 */
package com.cisco.voicebrowser.browser;

import com.cisco.voicebrowser.VBContext;
import com.cisco.voicebrowser.core.BasicContainer;
import com.cisco.voicebrowser.core.Container;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class Test
{
    private static BufferedReader in;
    private static String         inputFilename = null;

    private static String getNextURI(URL uriCtx) throws IOException
    {
        // With no context yet, the prompt shows an empty bracket.
        String currentURI = (uriCtx != null) ? uriCtx.toString() : "";
        System.out.print("\n\n>>> [" + currentURI + "] URI: ");
        String uri = in.readLine();
        // Input read from a file is echoed, so the output shows which URI each response belongs
        // to.
        if (inputFilename != null)
        {
            System.out.println(uri);
        }
        return uri;
    }

    private static void printUsage()
    {
        System.out
                .println("Usage: java com.cisco.voicebrowser.browser.Test [@filename]");
        System.exit(-1);
    }

    public static void main(String argv[]) throws Exception
    {
        in = new BufferedReader(new InputStreamReader(System.in));
        if (argv.length >= 1)
        {
            String arg = argv[0];
            // The help flags need no else branch because printUsage exits the process.
            if (arg.equalsIgnoreCase("-h") || arg.equalsIgnoreCase("-?"))
            {
                printUsage();
            }
            if (arg.startsWith("@"))
            { // Get the input from file
                // Everything after the '@' is taken as the file name.
                inputFilename = arg.substring(1);
                in = new BufferedReader(new FileReader(inputFilename));
            }
        }

        // browser
        Container ct = BasicContainer.getInstance();
        // makeRequest reads the session context, so the browser is the one of a new VBContext
        Browser br = new VBContext(0L, null, "").getBrowser();

        // browser context
        URL uriCtx = null;

        // fetch browse file
        String uri = getNextURI(uriCtx);
        // A null from end of input or an empty line ends the session.
        while (uri != null && uri.length() > 0)
        {
            try
            {
                // fetch
                URIRequest req = br.createRequest(uriCtx, uri);
                URIDocument doc = br.fetch(req);
                // The fetched document's URI becomes the context, so the next relative URI
                // resolves against it.
                uriCtx = doc.getURI();
                // read and print content
                Reader in = doc.getReader();
                try
                {
                    for (int ch = in.read(); ch != -1; ch = in.read())
                    {
                        System.out.print((char) ch);
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            uri = getNextURI(uriCtx);
        }
    }
}
