/*
 * Stand-in for the game's server at oyun.example, which can't be had here. It listens on this
 * machine as the JVM's HTTPS proxy (https.proxyHost/https.proxyPort): it answers CONNECT, takes
 * the TLS session with the certificate in stubs/sunucu.p12 (which the run also trusts), and serves
 * the files of one folder by path, 404 for what the folder lacks.
 */
package tr.com.daltevik.mobil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class OyunSunucusu implements AutoCloseable {

    final Path klasor;
    final ServerSocket dinleyici;
    final SSLContext tls;

    public OyunSunucusu(Path klasor) throws Exception {
        this.klasor = klasor;
        char[] parola = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore anahtarlar = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            anahtarlar.load(in, parola);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(anahtarlar, parola);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        dinleyici = new ServerSocket(Integer.getInteger("https.proxyPort"), 50,
                InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::dinle, "oyun-sunucusu");
        t.setDaemon(true);
        t.start();
    }

    void dinle() {
        while (!dinleyici.isClosed()) {
            try {
                Socket s = dinleyici.accept();
                new Thread(() -> karsila(s)).start();
            } catch (Exception e) {
                return;
            }
        }
    }

    void karsila(Socket s) {
        try (Socket baglanti = s) {
            String satir = basliklar(baglanti);
            if (satir == null || !satir.startsWith("CONNECT ")) return;
            String hedef = satir.split(" ")[1];
            OutputStream o = baglanti.getOutputStream();
            o.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            o.flush();
            try (SSLSocket guvenli = (SSLSocket) tls.getSocketFactory()
                    .createSocket(baglanti, hedef.split(":")[0], 443, false)) {
                guvenli.setUseClientMode(false);
                String istek = basliklar(guvenli);
                if (istek == null) return;
                String yol = istek.split(" ")[1].replaceFirst("\\?.*", "");
                Path dosya = klasor.resolve(yol.substring(1)).normalize();
                byte[] govde;
                String durum;
                if (dosya.startsWith(klasor) && Files.isRegularFile(dosya)) {
                    govde = Files.readAllBytes(dosya);
                    durum = "200 OK";
                } else {
                    govde = "not found".getBytes(StandardCharsets.US_ASCII);
                    durum = "404 Not Found";
                }
                OutputStream c = guvenli.getOutputStream();
                c.write(("HTTP/1.1 " + durum + "\r\nContent-Length: " + govde.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                c.write(govde);
                c.flush();
            }
        } catch (Exception ignored) {
        }
    }

    /** Reads the request's head up to the blank line and returns its first line. */
    static String basliklar(Socket s) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1), 1);
        String ilk = r.readLine();
        for (String x = ilk; x != null && !x.isEmpty(); ) x = r.readLine();
        return ilk;
    }

    @Override
    public void close() throws Exception {
        dinleyici.close();
    }
}
