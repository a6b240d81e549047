// Stand-in setting for this machine (not Dropbox's code): with the system property
// java.protocol.handler.pkgs=dropboxserver (pom.xml), https URLs of Dropbox's API hosts reach the
// stand-in DropboxServer here. This machine has no other https service, so other hosts are not found.
package dropboxserver.https;

import dropboxserver.DropboxServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

public class Handler extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        if (!url.getHost().endsWith(".dropboxapi.com"))
            throw new UnknownHostException(url.getHost());
        return new DropboxServer(url);
    }

    /**
     * The proxy is ignored here, unlike the JDK's https handler.
     */
    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
    {
        return openConnection(url);
    }
}
