// Stand-in for Dropbox's API servers (written for this project from the requests that its calls
// through the Dropbox SDK make; not Dropbox's code). It answers them from a local folder, the system
// property dropbox.root (default ${java.io.tmpdir}/dropbox): it lists folders, keeps chunked upload
// sessions with their offset checks, and downloads, deletes and moves files. Any access token is
// taken. dropboxserver.https.Handler hands it the SDK's connections.
package dropboxserver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** One request to the API: the route is the URL's path, the argument its JSON body or header. */
public class DropboxServer extends HttpURLConnection
{
    private static final Map<String, ByteArrayOutputStream> sessions = new HashMap<String, ByteArrayOutputStream>();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final Map<String, List<String>> headers = new HashMap<String, List<String>>();
    private byte[] body;

    public DropboxServer(URL url)
    {
        super(url);
    }

    /** An error of the route: HTTP 409 with its JSON. */
    private static class ApiError extends Exception
    {
        ApiError(String error)
        {
            super(error);
        }
    }

    /**
     * Opens nothing, unlike HttpURLConnection, which connects to the host; the request is answered
     * from the local folder only when the response code or input stream is first asked for.
     */
    @Override
    public void connect()
    {
    }

    @Override
    public void disconnect()
    {
    }

    @Override
    public boolean usingProxy()
    {
        return false;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return request;
    }

    @Override
    public int getResponseCode() throws IOException
    {
        answer();
        return responseCode;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        answer();
        return new ByteArrayInputStream(body);
    }

    @Override
    public InputStream getErrorStream()
    {
        return new ByteArrayInputStream(body);
    }

    /**
     * Holds only the headers this stub sets, with no status line under the null key as the JDK's
     * HttpURLConnection gives.
     */
    @Override
    public Map<String, List<String>> getHeaderFields()
    {
        return headers;
    }

    private void answer() throws IOException
    {
        if (responseCode != -1)
            return;
        String arg = getRequestProperty("Dropbox-API-Arg");
        byte[] data = request.toByteArray();
        Map<String, String> args = fields(arg != null ? arg : new String(data, StandardCharsets.UTF_8));
        File root = new File(System.getProperty("dropbox.root", System.getProperty("java.io.tmpdir") + "/dropbox"));
        root.mkdirs();
        File file = new File(root, args.containsKey("path") ? args.get("path") : "");
        String route = url.getPath().replaceFirst("^/2/files/", "");
        try
        {
            switch (route)
            {
            case "list_folder":
                File[] list = file.listFiles();
                if (list == null)
                    throw notFound("path");
                StringBuilder entries = new StringBuilder();
                for (File entry : list)
                    entries.append(entries.length() == 0 ? "" : ",").append(metadata(root, entry));
                // Every entry comes in one answer with has_more false, unlike Dropbox, which
                // splits a large folder into pages read through list_folder/continue with the
                // cursor.
                json("{\"entries\":[" + entries + "],\"cursor\":\"0\",\"has_more\":false}");
                break;
            case "upload_session/start":
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, new ByteArrayOutputStream());
                sessions.get(sessionId).write(data);
                json("{\"session_id\":" + quote(sessionId) + "}");
                break;
            case "upload_session/append_v2":
                session(args).write(data);
                json("null");
                break;
            case "upload_session/finish":
                ByteArrayOutputStream upload;
                try
                {
                    upload = session(args);
                }
                catch (ApiError e)
                {
                    throw new ApiError(tagged("lookup_failed", e.getMessage()));
                }
                // The commit's mode is not read and a file already at the target is replaced,
                // unlike Dropbox, where the mode decides whether that file is kept as a conflict
                // or overwritten.
                File target = new File(root, args.get("commit.path"));
                if (target.isDirectory())
                    throw new ApiError(tagged("path", tagged("conflict", "{\".tag\":\"folder\"}")));
                upload.write(data);
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), upload.toByteArray());
                sessions.remove(args.get("cursor.session_id"));
                json(metadata(root, target));
                break;
            case "download":
                if (!file.isFile())
                    throw notFound("path");
                headers.put("dropbox-api-result", Collections.singletonList(metadata(root, file)));
                reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                break;
            case "delete_v2":
                if (!file.exists())
                    throw notFound("path_lookup");
                String deleted = metadata(root, file);
                delete(file);
                json("{\"metadata\":" + deleted + "}");
                break;
            case "move_v2":
                File from = new File(root, args.get("from_path"));
                File to = new File(root, args.get("to_path"));
                if (!from.exists())
                    throw notFound("from_lookup");
                if (to.exists())
                    throw new ApiError(tagged("to", tagged("conflict", "{\".tag\":\"file\"}")));
                if (!from.renameTo(to))
                    throw new IOException("can't move " + from + " to " + to);
                json("{\"metadata\":" + metadata(root, to) + "}");
                break;
            default:
                reply(400, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (ApiError e)
        {
            reply(409, "application/json", ("{\"error_summary\":" + quote(route + " " + e.getMessage())
                    + ",\"error\":" + e.getMessage() + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void json(String json)
    {
        reply(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void reply(int code, String contentType, byte[] content)
    {
        responseCode = code;
        headers.put("Content-Type", Collections.singletonList(contentType));
        body = content;
    }

    /** The upload session that the cursor names, if the cursor's offset is where it ends. */
    private static ByteArrayOutputStream session(Map<String, String> args) throws ApiError
    {
        ByteArrayOutputStream session = sessions.get(args.get("cursor.session_id"));
        if (session == null)
            throw new ApiError("{\".tag\":\"not_found\"}");
        if (session.size() != Long.parseLong(args.get("cursor.offset")))
            throw new ApiError("{\".tag\":\"incorrect_offset\",\"correct_offset\":" + session.size() + "}");
        return session;
    }

    private static ApiError notFound(String tag)
    {
        return new ApiError(tagged(tag, "{\".tag\":\"not_found\"}"));
    }

    private static String tagged(String tag, String value)
    {
        return "{\".tag\":\"" + tag + "\",\"" + tag + "\":" + value + "}";
    }

    private static String metadata(File root, File file)
    {
        String path = file.getPath().substring(root.getPath().length());
        // The id is built from the path, so it changes when the file is moved, unlike a Dropbox
        // id, which stays with the file across moves.
        String fields = "\"name\":" + quote(file.getName()) + ",\"id\":" + quote("id:" + path) + ",\"path_display\":" + quote(path);
        if (file.isDirectory())
            return "{\".tag\":\"folder\"," + fields + "}";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = quote(format.format(new Date(file.lastModified())));
        return "{\".tag\":\"file\"," + fields + ",\"client_modified\":" + modified + ",\"server_modified\":" + modified
                + ",\"rev\":" + quote(String.format("%09x", file.lastModified())) + ",\"size\":" + file.length() + "}";
    }

    private static String quote(String text)
    {
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(text)) + "\"";
    }

    /** The argument's values by their dotted field paths, such as "cursor.offset". */
    private static Map<String, String> fields(String json) throws IOException
    {
        Map<String, String> fields = new HashMap<String, String>();
        JsonParser parser = new JsonFactory().createParser(json);
        if (parser.nextToken() == JsonToken.START_OBJECT)
            read(parser, "", fields);
        return fields;
    }

    private static void read(JsonParser parser, String prefix, Map<String, String> fields) throws IOException
    {
        while (parser.nextToken() == JsonToken.FIELD_NAME)
        {
            String name = prefix + parser.getCurrentName();
            JsonToken value = parser.nextToken();
            if (value == JsonToken.START_OBJECT)
                read(parser, name + ".", fields);
            else if (value == JsonToken.START_ARRAY)
                parser.skipChildren();
            else
                fields.put(name, parser.getText());
        }
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
