// Stand-in for the outside services that GetAddressByIp and WeatherService call, which can't be
// reached here. One HTTP server on port 80 of this machine (stubs/hosts points their host names at
// it) answers, from a small table of its own: the city of the caller's IP address (iframe.ip138.com
// in gb2312, and int.dpool.sina.com.cn as tab-separated fields), a place name's woeid
// (query.yahooapis.com), a woeid's forecast link, whose file name is the city code
// (weather.yahooapis.com), and the forecast of a city code for today and the following days
// (xml.weather.yahoo.com). A host can be set down, so that it answers 503, and the caller can be
// set unlocated, so that the IP services find no place: ip138 answers 404 and sina its error -2.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

public final class WeatherServer {
    /** First address, last address, province, city. */
    private static final String[][] IP_RANGES = {
        {"127.0.0.0", "127.255.255.255", "广东", "深圳"},
        {"10.0.0.0", "10.255.255.255", "北京", "北京"},
    };
    /** City, woeid, city code. */
    private static final String[][] CITIES = {
        {"深圳", "2161853", "CHXX0120"},
        {"北京", "2151330", "CHXX0008"},
        {"上海", "2151849", "CHXX0116"},
    };
    /** City code, then per day from today: low, high, text, code. */
    private static final String[][] FORECASTS = {
        {"CHXX0120", "14,22,Sunny,32", "15,23,Partly Cloudy,30", "13,19,Showers,11"},
        {"CHXX0008", "-6,3,Clear,31", "-8,1,Windy,24", "-5,4,Cloudy,26"},
        {"CHXX0116", "4,10,Rain,12", "3,9,Cloudy,26", "5,12,Sunny,32"},
    };

    private static final Set<String> DOWN = new HashSet<>();
    private static boolean located = true;
    private static HttpServer server;

    private WeatherServer() {
    }

    /** Starts the server once; another copy of this class in the same JVM may already hold the port. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.createContext("/", WeatherServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (BindException e) {
            server = null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A host that is down answers 503 to every request. */
    public static synchronized void setDown(String host, boolean down) {
        if (down) {
            DOWN.add(host);
        } else {
            DOWN.remove(host);
        }
    }

    public static synchronized void setLocated(boolean value) {
        located = value;
    }

    private static synchronized boolean isDown(String host) {
        return DOWN.contains(host);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String query = exchange.getRequestURI().getRawQuery();
        String body = null;
        Charset charset = StandardCharsets.UTF_8;
        if (!isDown(host)) {
            if (host.equals("iframe.ip138.com")) {
                String[] place = placeOf(exchange.getRemoteAddress().getAddress());
                if (place != null) {
                    body = "<html><body><center>您的IP是：[" + exchange.getRemoteAddress().getAddress().getHostAddress()
                            + "] 来自：" + place[2] + "省" + place[3] + "市 电信</center></body></html>";
                    charset = Charset.forName("GB2312");
                }
            } else if (host.equals("int.dpool.sina.com.cn")) {
                String[] place = placeOf(exchange.getRemoteAddress().getAddress());
                body = place == null ? "-2" : "1\t" + place[0] + "\t" + place[1] + "\t中国\t" + place[2] + "\t" + place[3] + "\t\t\n";
            } else if (host.equals("query.yahooapis.com") && query != null) {
                String[] city = cityIn(URLDecoder.decode(query, "UTF-8"));
                body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<query><results>"
                        + (city == null ? "" : "<place><woeid>" + city[1] + "</woeid></place>") + "</results></query>";
            } else if (host.equals("weather.yahooapis.com") && query != null) {
                for (String[] city : CITIES) {
                    if (query.startsWith("w=" + city[1] + "&")) {
                        body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss><channel><title>" + city[0]
                                + "</title><link>http://weather.yahoo.com/forecast/" + city[2]
                                + ".html</link></channel></rss>";
                    }
                }
            } else if (host.equals("xml.weather.yahoo.com")) {
                body = forecast(exchange.getRequestURI().getPath().replaceFirst("^/forecastrss/", "").replaceFirst("\\.xml$", ""));
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=" + charset.name());
        exchange.sendResponseHeaders(isDown(host) ? 503 : body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized String[] placeOf(InetAddress address) {
        if (!located) {
            return null;
        }
        long ip = toLong(address.getAddress());
        for (String[] range : IP_RANGES) {
            try {
                long first = toLong(InetAddress.getByName(range[0]).getAddress());
                long last = toLong(InetAddress.getByName(range[1]).getAddress());
                if (ip >= first && ip <= last) {
                    return range;
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static long toLong(byte[] address) {
        long value = 0;
        for (byte b : address) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /** The known city named in a place query, e.g. "广东省深圳市" names 深圳. */
    private static String[] cityIn(String text) {
        for (String[] city : CITIES) {
            if (text.contains(city[0])) {
                return city;
            }
        }
        return null;
    }

    /** One forecast element a line, dated from today on. */
    private static String forecast(String code) {
        for (String[] row : FORECASTS) {
            if (row[0].equals(code)) {
                StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss><channel>\n");
                Calendar day = Calendar.getInstance();
                SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.US);
                SimpleDateFormat date = new SimpleDateFormat("d MMM yyyy", Locale.US);
                for (int i = 1; i < row.length; i++) {
                    String[] f = row[i].split(",");
                    rss.append("<yweather:forecast day=\"").append(weekday.format(day.getTime()))
                            .append("\" date=\"").append(date.format(day.getTime()))
                            .append("\" low=\"").append(f[0]).append("\" high=\"").append(f[1])
                            .append("\" text=\"").append(f[2]).append("\" code=\"").append(f[3]).append("\" />\n");
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                return rss.append("</channel></rss>\n").toString();
            }
        }
        return null;
    }
}
