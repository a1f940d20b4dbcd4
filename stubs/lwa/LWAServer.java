/*
 * Stand-in for the LWA recordings server: a small working replacement on loopback, JDK only.
 * Run: java stubs/lwa/LWAServer.java <port> <folder>   (tests start it in-process, port 0 = any)
 *
 * The folder holds:
 *   users.txt    one "user=password" a line
 *   fields.txt   the case fields, one "<type>;<name>" a line (1 text, 2 number, 3 date yyyy.MM.dd)
 *   records.txt  one recording a line: "<file>|<record date>|<may play 0/1>|<value 1>|<value 2>|..."
 *   the files themselves; a *.dcr file is a recording in the engine stand-in's text format
 *
 * Every request but /files/ carries usr and psw. Answers, in the forms LWASrvParams and
 * LWASearchParams parse (errors the server answers begin with '*'):
 *   /login                 "CaseField=<type>;<name>" lines; 401 with a text for a wrong user
 *   /find?<query>          "Found=<n>" and "File=<name>\t<value>..." lines
 *   /fileops?file=         "FileOps=", "HasDCR=" (a .dcr recording), "CanPlay=" (rights)
 *   /plply?file=           "PlPly=", "SrvErr=" (the file cannot be served), "NoRights=", "Link="
 *   /files/<name>          the file
 */
package lwa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LWAServer
{
    private final HttpServer m_Server;
    private final Path m_Dir;

    private LWAServer(int nPort, Path dir) throws IOException
    {
        m_Dir = dir;
        m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        m_Server.createContext("/", this::handle);
        m_Server.start();
    }

    public static LWAServer start(int nPort, Path dir) throws IOException
    {
        return new LWAServer(nPort, dir);
    }

    public int port()
    {
        return m_Server.getAddress().getPort();
    }

    public void stop()
    {
        m_Server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        LWAServer srv = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("LWA server on http://127.0.0.1:" + srv.port() + "/ serving " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String sPath = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try
        {
            if (sPath.startsWith("/files/"))
            {
                Path f = m_Dir.resolve(sPath.substring(7)).normalize();
                if (!f.startsWith(m_Dir) || !Files.isRegularFile(f))
                    reply(ex, 404, "No such file".getBytes(StandardCharsets.UTF_8));
                else
                    reply(ex, 200, Files.readAllBytes(f));
                return;
            }
            String sPsw = users().get(q.getOrDefault("usr", ""));
            if (sPsw == null || !sPsw.equals(q.getOrDefault("psw", "")))
            {
                reply(ex, 401, "Wrong user name or password");
                return;
            }
            switch (sPath)
            {
                case "/login": reply(ex, 200, login()); break;
                case "/find": reply(ex, 200, find(q)); break;
                case "/fileops": reply(ex, 200, fileOps(q.getOrDefault("file", ""))); break;
                case "/plply": reply(ex, 200, plPly(q.getOrDefault("file", ""))); break;
                default: reply(ex, 404, "Unknown request " + sPath);
            }
        }
        catch (IOException | RuntimeException e)
        {
            reply(ex, 500, "*" + e);
        }
    }

    private String login() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (String[] f : fields())
            sb.append("CaseField=").append(f[0]).append(';').append(f[1]).append('\n');
        return sb.toString();
    }

    private String find(Map<String, String> q) throws IOException
    {
        List<String[]> fields = fields();
        if (!q.keySet().stream().anyMatch(k -> k.equals("rec") || k.equals("recto") || k.equals("txt") || k.matches("f\\d+(to)?")))
            return "*Empty search";
        List<String> found = new ArrayList<>();
        for (String[] r : records())
        {
            boolean bMatch = inRange(r[1], q.get("rec"), q.get("recto"), "3");
            String sTxt = q.get("txt");
            if (sTxt != null)
            {
                boolean bAny = contains(r[0], sTxt);
                for (int i = 3; i < r.length; i++)
                    bAny |= contains(r[i], sTxt);
                bMatch &= bAny;
            }
            for (int i = 0; i < fields.size(); i++)
            {
                String sVal = 3 + i < r.length ? r[3 + i] : "";
                String sFrom = q.get("f" + (i + 1)), sTo = q.get("f" + (i + 1) + "to");
                if (sTo == null && sFrom != null && fields.get(i)[0].equals("1"))
                    bMatch &= contains(sVal, sFrom);
                else
                    bMatch &= inRange(sVal, sFrom, sTo, fields.get(i)[0]);
            }
            if (!bMatch)
                continue;
            StringBuilder sb = new StringBuilder("File=").append(r[0]);
            for (int i = 0; i < fields.size(); i++)
                sb.append('\t').append(3 + i < r.length ? r[3 + i] : "");
            found.add(sb.toString());
        }
        return "Found=" + found.size() + (found.isEmpty() ? "" : "\n" + String.join("\n", found)) + "\n";
    }

    private String fileOps(String sFile) throws IOException
    {
        String[] r = record(sFile);
        if (r == null)
            return "*No such file: " + sFile;
        return "FileOps=" + sFile + "\nHasDCR=" + (sFile.toLowerCase(Locale.ROOT).endsWith(".dcr") ? 1 : 0)
            + "\nCanPlay=" + r[2] + "\n";
    }

    private String plPly(String sFile) throws IOException
    {
        String[] r = record(sFile);
        if (r == null)
            return "*No such file: " + sFile;
        // A recording the server cannot serve: missing, or not in the recording format.
        Path f = m_Dir.resolve(sFile);
        String sText = Files.isRegularFile(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
        boolean bSrvErr = !(sText.contains("rate=") && sText.contains("samples="));
        return "PlPly=" + sFile + "\nSrvErr=" + (bSrvErr ? 1 : 0) + "\nNoRights=" + (r[2].equals("1") ? 0 : 1)
            + "\nLink=files/" + URLEncoder.encode(sFile, StandardCharsets.UTF_8).replace("+", "%20") + "\n";
    }

    /**
     * A bound that is missing passes. With one bound only, dates and numbers must equal it.
     */
    private static boolean inRange(String sVal, String sFrom, String sTo, String sType)
    {
        if (sFrom == null && sTo == null)
            return true;
        if (sTo == null)
            return compare(sVal, sFrom, sType) == 0;
        return (sFrom == null || compare(sVal, sFrom, sType) >= 0) && compare(sVal, sTo, sType) <= 0;
    }

    private static int compare(String a, String b, String sType)
    {
        if (sType.equals("2"))
        {
            try
            {
                return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
        return a.compareToIgnoreCase(b);
    }

    private static boolean contains(String s, String sPart)
    {
        return s.toLowerCase(Locale.ROOT).contains(sPart.toLowerCase(Locale.ROOT));
    }

    private Map<String, String> users() throws IOException
    {
        Map<String, String> m = new HashMap<>();
        for (String s : lines("users.txt"))
        {
            int i = s.indexOf('=');
            if (i > 0)
                m.put(s.substring(0, i), s.substring(i + 1));
        }
        return m;
    }

    private List<String[]> fields() throws IOException
    {
        List<String[]> l = new ArrayList<>();
        for (String s : lines("fields.txt"))
            l.add(s.split(";", 2));
        return l;
    }

    private List<String[]> records() throws IOException
    {
        List<String[]> l = new ArrayList<>();
        for (String s : lines("records.txt"))
            l.add(s.split("\\|", -1));
        return l;
    }

    private String[] record(String sFile) throws IOException
    {
        for (String[] r : records())
            if (r[0].equals(sFile))
                return r;
        return null;
    }

    private List<String> lines(String sName) throws IOException
    {
        List<String> l = new ArrayList<>();
        for (String s : Files.readAllLines(m_Dir.resolve(sName), StandardCharsets.UTF_8))
            if (!s.isBlank())
                l.add(s.trim());
        return l;
    }

    private static Map<String, String> query(String sRaw)
    {
        Map<String, String> m = new HashMap<>();
        if (sRaw == null)
            return m;
        for (String sPair : sRaw.split("&"))
        {
            int i = sPair.indexOf('=');
            if (i > 0)
                m.put(URLDecoder.decode(sPair.substring(0, i), StandardCharsets.UTF_8),
                      URLDecoder.decode(sPair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpExchange ex, int nStatus, String sBody) throws IOException
    {
        reply(ex, nStatus, sBody.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int nStatus, byte[] body) throws IOException
    {
        ex.sendResponseHeaders(nStatus, body.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(body);
        }
    }
}
