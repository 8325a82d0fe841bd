// Stand-in for the Unsplash photo feed (ServiceHelper.URL_UNSPLASH): GET /rss gives an RSS document with one
// item per image file in stubs/data/unsplash (in name order), each description holding
// <img src="URL?ixlib=..."> as ServiceHelper.getUnsplashUrls expects; GET /images/<name> serves the image.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UnsplashServer extends StubServer {

    public UnsplashServer(File dataDir) {
        super(dataDir);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/rss")) {
            send(exchange, 200, "application/rss+xml; charset=utf-8", rss().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/images/")) {
            // Only the path picks the file, so each src's q, fm and w parameters are ignored and
            // the image comes as stored, unlike Unsplash's image host, which resizes and
            // re-encodes by them.
            sendFile(exchange, dataDir, path.substring("/images/".length()));
        } else {
            notFound(exchange);
        }
    }

    private String rss() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n")
                .append("<title>Unsplash stand-in</title>\n<link>").append(url()).append("/rss</link>\n")
                .append("<description>Photos from stubs/data/unsplash</description>\n");
        File[] images = dataDir.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png)"));
        if (images != null) {
            Arrays.sort(images);
            for (File image : images) {
                String src = url() + "/images/" + image.getName();
                xml.append("<item><title>").append(escape(image.getName())).append("</title>")
                        .append("<link>").append(escape(src)).append("</link>")
                        .append("<description><![CDATA[<img src=\"").append(src)
                        .append("?ixlib=rb-0.3.5&q=80&fm=jpg&w=1080\"> ").append(image.getName())
                        .append("]]></description></item>\n");
            }
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
